package com.drarivik.app.ui

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import com.drarivik.app.data.CatalogSeed
import com.drarivik.app.model.DesiredSpec
import com.drarivik.app.model.ExchangeMode
import com.drarivik.app.model.ItemCard
import com.drarivik.app.model.MediaRef
import com.drarivik.app.model.MoneyValue
import com.drarivik.app.model.OfferVariant
import com.drarivik.app.model.OwnerSummary
import com.drarivik.app.model.ServiceInfo
import com.drarivik.app.network.SwapPrefs
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.update
import kotlin.math.abs
import kotlin.math.roundToInt

class SwapViewModel(application: Application) : AndroidViewModel(application) {

    fun publishDraft(onPublished: (ItemCard) -> Unit) {
        // The checks and the item use this one snapshot. The update below merges into the current
        // items list, not this snapshot's.
        val st = state.value
        val d = st.draft
        val user = st.currentUser ?: run {
            showToast("Войдите в аккаунт для публикации объявления")
            return
        }
        val cat = CatalogSeed.findCategory(d.categoryId)
        // Strict moderation applies when the category demands it or the user flags the service as
        // unusual. That sets the description rule, the PENDING statuses and the success message.
        val isCustomSrv = cat?.requiresStrictModeration == true || d.isCustomUnusualService

        // Each failed check shows a toast and returns before any state or prefs change.
        if (d.title.trim().length < 3) {
            showToast("Укажите понятный заголовок (от 3 символов)")
            return
        }
        if (isCustomSrv && d.customServiceDescription.trim().length < 15) {
            showToast("Для необычной услуги подробно опишите суть для строгой модерации (от 15 символов)")
            return
        }

        // Cover: the cover photo's exported file, else the first photo's, else a stock image
        val coverPhoto = st.stagedPhotos.find { it.isCover }
        
        var coverUri = coverPhoto?.exportedFile?.toURI()?.toString()
        if (coverUri == null) {
            coverUri = st.stagedPhotos.firstOrNull()?.exportedFile?.toURI()?.toString() ?: "https://images.unsplash.com/photo-1519710164239-da123dc03ef4?w=900"
        }

        val mediaRefs = if (st.stagedPhotos.isNotEmpty()) {
            st.stagedPhotos.map {
                val fileUri = it.exportedFile?.toURI()?.toString() ?: it.sourceUri.toString()
                MediaRef(
                    id = it.id, kind = "image", url = fileUri,
                    thumbUrl = fileUri,
                    framingMode = it.config.framingMode.apiValue,
                    zoomScale = it.config.zoomScale, panX = it.config.panX, panY = it.config.panY,
                    backgroundPreset = it.config.backgroundPreset.apiValue,
                    enhancedLight = it.config.enhanceLight
                )
            }
        } else {
            listOf(MediaRef("m-default-${System.currentTimeMillis()}", "image", coverUri, coverUri))
        }

        // Tags come first and the free text last. Blank entries are dropped, so no tags and no
        // text yields an empty string, stored as null.
        val combinedDefects = (d.selectedDefectTags.toList() + d.defectsText.trim())
            .filter { it.isNotEmpty() }
            .joinToString(" · ")

        // A new item gets a time-based id. An edit reuses its id so the entry can be replaced in
        // place.
        val targetId = d.editingItemId ?: "local-${System.currentTimeMillis()}"
        val existingOriginal = d.editingItemId?.let { editingId -> st.items.find { it.id == editingId } }

        // Если фото не были заменены, сохраняем существующие
        val finalCover = if (st.stagedPhotos.isEmpty()) existingOriginal?.coverUrl ?: coverUri else coverUri
        val finalMedia = if (st.stagedPhotos.isEmpty()) existingOriginal?.media ?: mediaRefs else mediaRefs

        // Give-away and help-only items are always priced "0.00". Any other mode with a blank
        // amount gets "100.00".
        val item = ItemCard(
            id = targetId,
            title = d.title.trim(),
            description = d.description.trim().ifBlank { "Подробности в чате обмена SWAP Life." },
            coverUrl = finalCover,
            media = finalMedia,
            exchangeValue = MoneyValue(if (d.exchangeMode == ExchangeMode.GIVE_AWAY || d.exchangeMode == ExchangeMode.HELP_ONLY) "0.00" else d.priceAmount.ifBlank { "100.00" }, d.priceCurrency),
            condition = d.condition,
            exchangeMode = d.exchangeMode,
            defectsText = combinedDefects.takeIf { it.isNotBlank() },
            defectsTags = d.selectedDefectTags.toList(),
            brandModel = d.brandModel.takeIf { it.isNotBlank() },
            city = d.city.ifBlank { user.city },
            country = d.country,
            distanceKm = 0.2,
            publishedAt = "Только что",
            categoryId = cat?.id ?: d.categoryId,
            categorySlug = cat?.slug ?: "other",
            categoryName = cat?.titleRu ?: "Разное",
            owner = OwnerSummary(
                id = user.id,
                displayName = user.displayName,
                city = d.city.ifBlank { user.city },
                country = d.country,
                ratingAvg = user.ratingAvg,
                ratingCount = user.ratingCount,
                completedExchanges = user.completedExchanges,
                identityVerified = user.identityVerified
            ),
            desiredSummary = d.desiredSummary.ifBlank { "Жду предложения (любые варианты)" },
            desiredSpecs = DesiredSpec(
                d.desiredSummary.ifBlank { "Жду предложения" },
                d.desiredCategoryIds,
                d.exchangeMode == ExchangeMode.OPEN_PROPOSALS || d.desiredCategoryIds.isEmpty()
            ),
            deliveryOptions = d.deliveryOptions.toList(),
            status = if (isCustomSrv) "PENDING_STRICT_MODERATION" else "ACTIVE",
            serviceInfo = if (cat?.isServiceCategory == true || isCustomSrv) {
                ServiceInfo(
                    isService = true,
                    isCustomUnusual = isCustomSrv,
                    customServiceDescription = d.customServiceDescription,
                    moderationStatus = if (isCustomSrv) "STRICT_PENDING" else "APPROVED",
                    regionScope = d.serviceRegionScope,
                    turnaroundDays = d.serviceTurnaroundDays
                )
            } else null
        )

        prefs.draftItemJson = null
        _state.update {
            val updatedItems = if (d.editingItemId != null) {
                it.items.map { existing -> if (existing.id == item.id) item else existing }
            } else {
                // New items go to the front of the list.
                listOf(item) + it.items
            }
            it.copy(
                items = updatedItems,
                stagedPhotos = emptyList(),
                draft = ItemDraftState(country = user.country, city = user.city, priceCurrency = it.preferredCurrency),
                toastMessage = if (isCustomSrv) "Отправлено на строгую модерацию услуг 🛡️" else 
                    if (d.editingItemId != null) "Изменения лота сохранены ✓" else "Объявление опубликовано в каталоге 🎉"
            )
        }

        // The callback runs after the state already holds the item.
        onPublished(item)
    }

    /**
     * Fairness / утилитарная оценка 45..100:
     * “вы платите (свои лоты + наличные) против ценности лота партнёра”.
     */
    fun computeFairnessScore(myTotalEur: Double, partnerValueEur: Double, cashDeltaEur: Double): Int {
        val net = myTotalEur + cashDeltaEur
        // The floor of 1.0 keeps the divisor below positive even when the partner value is zero or
        // negative.
        val avg = maxOf(1.0, partnerValueEur)
        // Example: my lots 80 + cash 0 against a partner value of 100 gives 20/100 = 0.2, so the
        // score is 100 − 16 = 84. The divisor is at least 1 because avg is. A net far above or
        // below avg can push relAbs toward or past 1, which the clamp lifts to 45.
        val relAbs = abs(net - avg) / maxOf(net, avg)
        val score = (100.0 - relAbs * 80.0).roundToInt()
        return score.coerceIn(45, 100)
    }

    /** Одиночный вызов: отметка интереса к одному лоту. */
    fun submitInterestMark(
        targetItem: ItemCard,
        mode: String,
        offeredItems: List<ItemCard>,
        cashDelta: String,
        comment: String,
        variants: List<OfferVariant> = emptyList()
    ) {
        // The single target is sent as a one-element bundle.
        submitInterestMarkBundle(
            targetItems = listOf(targetItem),
            mode = mode,
            offeredItems = offeredItems,
            cashDelta = cashDelta,
            comment = comment,
            variants = variants
        )
    }

    /** Переключение галочки карточки на ленте обмена. */
    fun toggleTradeTarget(itemId: String) {
        _state.update {
            // The set is copied, so the previous state's set is left untouched.
            val set = it.selectedTradeTargetIds.toMutableSet()
            if (itemId in set) set.remove(itemId) else set.add(itemId)
            it.copy(selectedTradeTargetIds = set)
        }
    }

    fun clearTradeTargets() {
        _state.update { it.copy(selectedTradeTargetIds = emptySet()) }
    }

    fun toggleComicHelp() {
        _state.update { st ->
            val wasEnabled = st.helpBubblesEnabled
            val newEnabled = !wasEnabled
            // Re-enabling clears dismissed steps so every bubble shows again. Disabling keeps
            // them.
            val newDismissed = if (newEnabled) emptySet() else st.dismissedHelpSteps
            st.copy(helpBubblesEnabled = newEnabled, dismissedHelpSteps = newDismissed)
        }
    }

    fun dismissComicHelpStep(stepId: String) {
        _state.update { st ->
            if (stepId in st.dismissedHelpSteps) st else {
                st.copy(dismissedHelpSteps = st.dismissedHelpSteps + stepId)
            }
        }
    }

}

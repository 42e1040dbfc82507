package com.drarivik.app.ui

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.drarivik.app.data.TextPolishHelper
import com.drarivik.app.network.SwapApiClient
import com.drarivik.app.network.rewritePoliteText as rewritePoliteTextRequest
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

class SwapViewModel(application: Application) : AndroidViewModel(application) {

    /**
     * Reassigns the cover only when none remains, so removing a non-cover photo leaves the flags
     * alone. An empty result stays empty.
     */
    fun removeStagedPhoto(photoId: String) {
        _state.update { st ->
            val filtered = st.stagedPhotos.filter { it.id != photoId }
            // If the cover photo was removed, the first remaining photo becomes the cover
            val updated = if (filtered.isNotEmpty() && filtered.none { it.isCover }) {
                filtered.mapIndexed { index, photo -> photo.copy(isCover = index == 0) }
            } else filtered
            st.copy(stagedPhotos = updated)
        }
    }

    fun updateDraft(transform: (ItemDraftState) -> ItemDraftState) {
        // MutableStateFlow.update can run its lambda more than once under contention, so saveDraft
        // may be called several times for one change.
        _state.update { st ->
            val updated = transform(st.draft)
            saveDraft(updated)
            st.copy(draft = updated)
        }
    }

    fun applyAiDraftWithUndo(sourceLabel: String, transform: (ItemDraftState) -> ItemDraftState) {
        // Only the latest AI change is kept: a second call overwrites the snapshot, so undo goes
        // back one step.
        _state.update { st ->
            val previous = st.draft
            val updated = transform(st.draft)
            saveDraft(updated)
            st.copy(
                draft = updated,
                aiUndoSnapshot = previous,
                aiUndoSourceLabel = sourceLabel
            )
        }
    }

    fun revertAiDraftChanges() {
        _state.update { st ->
            val snapshot = st.aiUndoSnapshot
            // With no snapshot, the state is returned unchanged and no message is shown.
            if (snapshot != null) {
                saveDraft(snapshot)
                st.copy(
                    draft = snapshot,
                    aiUndoSnapshot = null,
                    aiUndoSourceLabel = null,
                    toastMessage = "Данные ИИ отменены — поля возвращены как было ↩"
                )
            } else {
                st
            }
        }
    }

    /**
     * Photos live in stagedPhotos and are untouched. editingItemId, currency, city and country
     * survive, and every other field takes its default.
     */
    fun clearDraftFieldsKeepingPhotos() {
        _state.update { st ->
            val safe = ItemDraftState(
                editingItemId = st.draft.editingItemId,
                priceAmount = "",
                priceCurrency = st.draft.priceCurrency,
                city = st.draft.city,
                country = st.draft.country
            )
            saveDraft(safe)
            // The undo snapshot is dropped, so revert cannot restore the fields that were just
            // cleared.
            st.copy(
                draft = safe,
                aiUndoSnapshot = null,
                aiUndoSourceLabel = null,
                toastMessage = "Все текстовые поля очищены (фотографии сохранены) 🧹"
            )
        }
    }

    fun runAiFillDraftFromTitle() {
        val d = _state.value.draft
        val title = d.title.ifBlank { "Современный гаджет или инструмент" }
        // The first matching keyword wins, and matching ignores case. A blank title is matched
        // through the fallback text.
        val guessedCat = when {
            title.contains("плитк", true) || title.contains("цемент", true) || title.contains("ламинат", true) -> "cat-build-tile"
            title.contains("услуг", true) || title.contains("ремонт", true) || title.contains("электрик", true) -> "cat-srv-home"
            title.contains("гитар", true) -> "cat-music"
            title.contains("камер", true) -> "cat-photo-cam"
            else -> d.categoryId
        }
        val cleanDesc = if (d.description.isBlank()) {
            "Лот «${title}» в ухоженном состоянии. Готов показать вживую или сделать видеообзор перед обменом. Рассмотрю равноценный бартер или услугу мастера."
        } else d.description

        applyAiDraftWithUndo("общий ИИ-помощник") { it ->
            it.copy(
                description = cleanDesc,
                categoryId = guessedCat,
                desiredSummary = if (it.desiredSummary.isBlank()) "Техника для дома, электроинструмент или равноценный бартер" else it.desiredSummary
            )
        }
        showToast("SWAP Life ИИ заполнил категорию, описание и пожелания ✨")
    }

    fun runAiPolishDescription() {
        val d = _state.value.draft
        // A blank description sends nothing to the server.
        if (d.description.isBlank()) return
        // Apply the local rewrite at once, then replace it with the server version if that differs
        val localPolite = com.drarivik.app.data.TextPolishHelper.rewriteInPoliteListing(d.description)
        updateDraft { it.copy(description = localPolite) }
        showToast("Текст приведён в вежливый и грамотный стиль ✓")
        viewModelScope.launch {
            val apiPolite = api.rewritePoliteTextRequest(text = d.description, mode = "listing", locale = _state.value.locale)
            // This is compared with the original text, not the local rewrite. A blank or unchanged
            // reply keeps the local version.
            if (apiPolite.isNotBlank() && apiPolite != d.description) {
                updateDraft { it.copy(description = apiPolite) }
            }
        }
    }

}

package com.drarivik.app.ui

import android.app.Application
import android.net.Uri
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.google.gson.Gson
import com.drarivik.app.model.ItemCard
import com.drarivik.app.network.SwapApiClient
import com.drarivik.app.network.SwapPrefs
import com.drarivik.app.network.WebLookupResult
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

class SwapViewModel(application: Application) : AndroidViewModel(application) {
    private val prefs = SwapPrefs(application)
    private val api = SwapApiClient(prefs)
    private val gson = Gson()

    private val _state = MutableStateFlow(
        SwapUiState(
            isAuthenticated = prefs.token.isNotBlank(),
            locale = prefs.getLocale()
        )
    )
    val state: StateFlow<SwapUiState> = _state

    fun updateProfileFull(displayName: String, email: String, about: String, city: String, country: String, chatLang: String) {
        // Does nothing when no user is loaded, so the locale and country prefs are left unchanged
        // too.
        val cur = _state.value.currentUser ?: return
        prefs.setLocale(chatLang)
        prefs.setCountryCode(country)
        // A blank email is stored as null. The country is written both as the user's region and as
        // the state's countryCode.
        _state.update { it.copy(
            currentUser = cur.copy(
                displayName = displayName,
                email = email.takeIf { em -> em.isNotBlank() },
                city = city,
                region = country,
                chatLocale = chatLang
            ),
            countryCode = country,
            userAbout = about,
            statusMessage = "Профиль SWAP Life сохранён ✓"
        ) }
    }

    fun requestEmailVerifyCode(email: String, onDone: (Boolean, String) -> Unit) {
        viewModelScope.launch {
            // Confirmation trims and lowercases the same way, so both calls refer to the same
            // address.
            val normalized = email.trim().lowercase()
            val (success, dev) = api.requestEmailVerifyCode(normalized)
            onDone(success, dev)
        }
    }

    fun confirmEmailVerifyCode(email: String, code: String, onDone: (Boolean, String) -> Unit) {
        viewModelScope.launch {
            val (success, message) = api.confirmEmailVerifyCode(email.trim().lowercase(), code.trim())
            onDone(success, message)
        }
    }

    fun rewritePoliteText(text: String, mode: String = "chat", onResult: (String) -> Unit) {
        viewModelScope.launch {
            val locale = _state.value.locale
            val result = api.rewritePoliteText(text, mode, locale)
            onResult(result)
        }
    }

    fun lookupSpecsOnline(query: String, onResult: (WebLookupResult) -> Unit) {
        viewModelScope.launch {
            val locale = _state.value.locale
            val result = api.lookupItemSpecsOnline(query, locale)
            onResult(result)
        }
    }

    fun updateAvatarFromUri(uri: Uri) {
        val cur = _state.value.currentUser ?: return
        val context = getApplication<Application>()
        // Runs on IO because reading the stream blocks. It ends silently if the URI can't be
        // opened or the upload returns null. The avatar is written onto the user captured before
        // the launch.
        viewModelScope.launch(Dispatchers.IO) {
            val bytes = context.contentResolver.openInputStream(uri)?.use { it.readBytes() } ?: return@launch
            val avatarUrl = api.uploadAvatar(bytes) ?: return@launch
            _state.update { it.copy(currentUser = cur.copy(avatarUrl = avatarUrl)) }
        }
    }

    fun toggleNotifPref(eventType: String, channel: String) {
        _state.update { state ->
            val currentMap = state.notifPrefs.toMutableMap()
            val types = (currentMap[eventType] ?: emptyMap()).toMutableMap()
            // A channel with no entry counts as off, so the first toggle turns it on.
            val current = types[channel] ?: false
            types[channel] = !current
            currentMap[eventType] = types
            state.copy(notifPrefs = currentMap)
        }
    }

    fun revokeOtherSessions() {
        _state.update { state ->
            val current = state.sessions.firstOrNull() ?: "Текущий Android-телефон · Активна сейчас"
            state.copy(
                sessions = listOf(current),
                statusMessage = "Другие сеансы завершены"
            )
        }
    }

    fun buildExportDataJson(): String {
        val data = mapOf(
            "service" to "SWAP Life",
            "user" to _state.value.currentUser,
            "about" to _state.value.userAbout,
            "myItemsCount" to _state.value.items.count { it.owner.id == (_state.value.currentUser?.id ?: "") },
            "favoritesCount" to _state.value.favoriteIds.size,
            "marksCount" to _state.value.marks.size,
            "roomsCount" to _state.value.rooms.size
        )
        return gson.toJson(data)
    }

    fun loadItemForEdit(item: ItemCard) {
        _state.update { 
            it.copy(
                itemDraft = ItemDraftState(
                    id = item.id,
                    title = item.title,
                    description = item.description,
                    brandModel = item.brandModel ?: "",
                    categoryId = item.categoryId.ifBlank { "cat-elec" },
                    condition = item.condition,
                    exchangeMode = item.exchangeMode,
                    desiredAmount = item.exchangeValue.amount,
                    desiredCurrency = item.exchangeValue.currency,
                    desiredSummary = item.desiredSummary,
                    desiredCategories = item.desiredSpecs.categories,
                    defectsText = item.defectsText ?: "",
                    defectsTags = item.defectsTags.toSet(),
                    city = item.city,
                    region = item.country,
                    deliveryOptions = item.deliveryOptions.toSet(),
                    isCustomUnusual = item.serviceInfo?.isCustomUnusual == true,
                    customServiceDescription = item.serviceInfo?.customServiceDescription ?: ""
                ),
                statusMessage = "Загружен лот для редактирования ✏️"
            )
        }
    }

    /**
     * Toggles between PAUSED and ACTIVE, so any other status becomes PAUSED. The status text is
     * rebuilt inside the lambda, so a retried update starts from "обновлён" again. If several
     * items share the id, the text reflects the last one.
     */
    fun toggleItemPause(itemId: String) {
        _state.update { state ->
            // Stays "обновлён" when no item with this id is found
            var statusStr = "обновлён"
            val updatedItems = state.items.map {
                if (it.id == itemId) {
                    val newStatus = if (it.status == "PAUSED") "ACTIVE" else "PAUSED"
                    statusStr = if (newStatus == "PAUSED") "приостановлен" else "активирован"
                    it.copy(status = newStatus)
                } else it
            }
            state.copy(
                items = updatedItems,
                statusMessage = "Лот $statusStr"
            )
        }
    }
}

package com.drarivik.app.ui

import android.Manifest
import android.app.Application
import android.content.Context
import android.content.pm.PackageManager
import android.location.LocationManager
import androidx.core.content.ContextCompat
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.drarivik.app.BuildConfig
import com.drarivik.app.network.ApiOutcome
import com.drarivik.app.network.SwapApiClient
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

class SwapViewModel(application: Application) : AndroidViewModel(application) {
    private val api = SwapApiClient(BuildConfig.BASE_URL)

    private val _state = MutableStateFlow(SwapUiState())
    val state: StateFlow<SwapUiState> = _state.asStateFlow()

    fun refreshCatalog() {
        // Filters are read before the coroutine starts, so the search uses the filters in effect
        // when this was called, even if they change while it runs.
        val filters = _state.value.filters
        viewModelScope.launch {
            _state.update { it.copy(catalogLoading = true) }
            // Blank or non-numeric price text becomes null. Nearby mode replaces the chosen sort
            // with "nearby".
            when (val result = api.searchItems(filters.query, filters.categorySlug, filters.country, filters.exchangeMode, filters.minPrice.toDoubleOrNull(), filters.maxPrice.toDoubleOrNull(), if (filters.nearbyOnly) "nearby" else filters.sort)) {
                is ApiOutcome.Success -> {
                    // Listings created on this device are kept in front of the server results.
                    val local = _state.value.items.filter { it.id.startsWith("local-") }
                    _state.update { it.copy(isOnline = true, items = local + result.data, catalogLoading = false) }
                    // Translations are refetched only when the locale is not "ru".
                    if (_state.value.locale != "ru") {
                        refreshUiTranslations(_state.value.locale)
                    }
                }
                is ApiOutcome.OfflineFallback -> {
                    val local = _state.value.items.filter { it.id.startsWith("local-") }
                    // distinctBy keeps the first entry for each id, so a local listing wins over a
                    // cached one with the same id.
                    val merged = (local + result.data).distinctBy { it.id }
                    _state.update { it.copy(isOnline = false, items = merged, catalogLoading = false) }
                }
            }
        }
    }

    fun activateNearbyGpsFilter() {
        val ctx = getApplication<Application>()
        val hasFine = ContextCompat.checkSelfPermission(ctx, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED
        val hasCoarse = ContextCompat.checkSelfPermission(ctx, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED
        if (hasFine || hasCoarse) {
            try {
                val lm = ctx.getSystemService(Context.LOCATION_SERVICE) as LocationManager
                // The network provider is tried first, then GPS. If both are null, the message
                // carries no coordinates.
                val loc = lm.getLastKnownLocation(LocationManager.NETWORK_PROVIDER)
                    ?: lm.getLastKnownLocation(LocationManager.GPS_PROVIDER)
                // Two decimals in the default locale, e.g. 55.7558 becomes "55.76", possibly with
                // a comma separator.
                val info = if (loc != null) {
                    " (" + String.format("%.2f, %.2f", loc.latitude, loc.longitude) + ")"
                } else {
                    ""
                }
                // The message is chosen from the old nearbyOnly value, before the toggle takes
                // effect. Sort stays "nearby" in both directions.
                _state.update { state ->
                    state.copy(
                        filters = state.filters.copy(sort = "nearby", nearbyOnly = !state.filters.nearbyOnly),
                        statusMessage = if (!state.filters.nearbyOnly) "Показаны лоты рядом по GPS" + info else "Фильтр по расстоянию снят"
                    )
                }
                // Returning here keeps the fallback below from toggling nearbyOnly a second time.
                refreshCatalog()
                return
            } catch (e: Throwable) {
                // Location lookup failed: fall back to distance sorting without coordinates.
            }
        }
        // Reached without location permission or after a failed lookup, and it still toggles
        // nearbyOnly.
        _state.update { state ->
            state.copy(
                filters = state.filters.copy(sort = "nearby", nearbyOnly = !state.filters.nearbyOnly),
                statusMessage = "Сортировка по расстоянию от вас включена"
            )
        }
        refreshCatalog()
    }

    fun toggleFavorite(itemId: String) {
        _state.update { state ->
            val favorites = state.favoriteIds
            val updated = if (itemId in favorites) favorites - itemId else favorites + itemId
            state.copy(favoriteIds = updated, statusMessage = if (itemId in updated) "Добавлено в избранное ❤️" else "Удалено из избранного")
        }
    }

    fun toggleCompare(itemId: String) {
        _state.update { state ->
            if (itemId in state.compareIds) {
                state.copy(compareIds = state.compareIds - itemId)
            } else if (state.compareIds.size >= 3) {
                state.copy(statusMessage = "Для сравнения выберите до 3 лотов")
            } else {
                // With 2 already selected, this shows "(3/3)".
                state.copy(compareIds = state.compareIds + itemId, statusMessage = "Лот добавлен к сравнению (${state.compareIds.size + 1}/3)")
            }
        }
    }

    fun blockUser(userId: String) {
        _state.update { s ->
            s.copy(blockedUserIds = s.blockedUserIds + userId, statusMessage = "Пользователь заблокирован — его лоты скрыты")
        }
    }

    fun submitReport(targetType: String, targetId: String, reason: String) {
        _state.update { it.copy(statusMessage = "Жалоба ($reason) отправлена модераторам SWAP Life") }
    }

    fun login(phone: String, password: String, onDone: (Boolean, String?) -> Unit) {
        viewModelScope.launch {
            val outcome = api.loginWithPassword(phone, password)
            if (outcome.isSuccess) {
                val user = outcome.getOrThrow()
                _state.update { it.copy(currentUser = user, isOnline = true, statusMessage = "С возвращением, ${user.displayName}!") }
                // The socket connects only after the current user is in state.
                connectSocketIfAuthenticated()
                onDone(true, "Вход выполнен")
            } else {
                // A fallback message is used when the failure carries no message.
                val msg = outcome.exceptionOrNull()?.message ?: "Просим прощения, ведутся технические работы. Пожалуйста, попробуйте чуть позже."
                onDone(false, msg)
            }
        }
    }
}

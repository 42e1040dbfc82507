/*
 * Holds every screen's UI state in one MutableStateFlow of SwapUiState and changes it only through
 * copy-based updates. Startup values come from SwapPrefs, demo catalog seeds and a restored draft.
 * The init block then launches network refreshes for site policy, holiday theme, catalog and
 * translations, and hands socket callbacks to SwapSocketManager. Most actions change state locally
 * and set toastMessage, which the UI shows and then clears through clearToast. Network-backed
 * actions run SwapApiClient calls in viewModelScope and either write the results back into state
 * or pass them to caller callbacks, while listing drafts are saved to prefs as JSON on each edit.
 */
package com.drarivik.app.ui

import android.Manifest
import android.app.Application
import android.content.Context
import android.content.pm.PackageManager
import android.location.LocationManager
import android.net.Uri
import androidx.core.content.ContextCompat
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.google.gson.Gson
import com.drarivik.app.data.CatalogSeed
import com.drarivik.app.media.PhotoEditConfig
import com.drarivik.app.media.PhotoStudioEngine
import com.drarivik.app.media.aspectRatio
import com.drarivik.app.model.AuthUser
import com.drarivik.app.model.ChatMessage
import com.drarivik.app.model.ChatRoom
import com.drarivik.app.model.ItemCard
import com.drarivik.app.model.OpportunityItem
import com.drarivik.app.model.SavedSearch
import com.drarivik.app.model.SwapGeoAndCurrency
import com.drarivik.app.network.ApiOutcome
import com.drarivik.app.network.SwapApiClient
import com.drarivik.app.network.SwapPrefs
import com.drarivik.app.network.SwapSocketManager
import com.drarivik.app.network.WebLookupResult
import com.drarivik.app.network.registerAccount as registerAccountRequest
import com.drarivik.app.network.rewritePoliteText as rewritePoliteTextRequest
import com.drarivik.app.network.translateDynamic as translateDynamicRequest
import com.drarivik.app.theme.ThemeMode
import com.drarivik.app.theme.holidayVisualStyleFor
import java.util.Locale
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import com.drarivik.app.data.TextPolishHelper
import com.drarivik.app.model.DesiredSpec
import com.drarivik.app.model.ExchangeMode
import com.drarivik.app.model.MediaRef
import com.drarivik.app.model.MoneyValue
import com.drarivik.app.model.OfferVariant
import com.drarivik.app.model.OwnerSummary
import com.drarivik.app.model.ServiceInfo
import kotlin.math.abs
import kotlin.math.roundToInt
import com.drarivik.app.model.InterestMark
import com.drarivik.app.model.OfferItem
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Intent
import android.os.Build
import androidx.core.app.NotificationCompat
import com.drarivik.app.MainActivity
import com.drarivik.app.model.ServiceTariff
import com.drarivik.app.model.SwapNotification

/**
 * Anything that needs a Context, such as permission checks, the content resolver, location and
 * notifications, gets it from the Application that AndroidViewModel keeps.
 */
class SwapViewModel(application: Application) : AndroidViewModel(application) {
  companion object {
    /**
     * ensureNotificationChannel registers this channel id and postLocalNotification posts to it.
     * On Android 8 and later, a notification posted to a channel that was never registered is not
     * shown.
     */
    private const val CHANNEL_ID = "drarivik_deals_high_channel"
  }

  /**
   * The persistent store behind locale, country, currency, theme, biometric flag, recent searches,
   * API base URL, auth and the saved draft.
   */
  private val prefs = SwapPrefs(application)
  /**
   * Built on the same SwapPrefs instance as socketManager. Being internal, it can be reached from
   * other code in the module as well as from this class.
   */
  internal val api = SwapApiClient(prefs)
  private val socketManager = SwapSocketManager(prefs)
  /**
   * Used to serialize ItemDraftState to and from prefs.draftItemJson and to build the export JSON.
   */
  private val gson = Gson()

  // The app starts locked when biometric login is enabled.
  internal val _state = MutableStateFlow(
    SwapUiState(
      biometricLocked = prefs.biometricEnabled, biometricEnabled = prefs.biometricEnabled,
      themeMode = ThemeMode.entries.firstOrNull { it.name == prefs.themeModeName } ?: ThemeMode.LIGHT,
      locale = prefs.locale, countryCode = prefs.countryCode, preferredCurrency = prefs.preferredCurrency,
      apiBaseUrl = prefs.apiBaseUrl,
      recentSearches = prefs.recentSearches,
      filters = SearchFilters(country = prefs.countryCode),
      currentUser = CatalogSeed.getDemoUser(),
      offers = CatalogSeed.demoOffers(),
      draft = loadSavedDraft(),
    )
  )
  /**
   * The UI reads this read-only view. Writes go through _state.update, which retries its lambda
   * until a compare-and-set succeeds, so updates from several coroutines are not lost.
   */
  val state = _state.asStateFlow()

  /**
   * Stores the whole draft as one JSON string. updateDraft, applyAiDraftWithUndo,
   * revertAiDraftChanges and clearDraftFieldsKeepingPhotos call it on every change.
   */
  private fun saveDraft(draft: ItemDraftState) {
    prefs.draftItemJson = gson.toJson(draft)
  }
  /**
   * Runs while _state is being initialized. Property initializers run in declaration order, so
   * prefs and gson must stay declared above _state, or this would see them uninitialized.
   */
  private fun loadSavedDraft(): ItemDraftState {
    // No stored JSON means an empty draft.
    val savedJson = prefs.draftItemJson ?: return ItemDraftState()
    // Gson may return null for empty or "null" JSON, and malformed or incompatible JSON throws.
    // Both cases fall back to an empty ItemDraftState, so a bad stored draft never stops startup.
    return try { gson.fromJson(savedJson, ItemDraftState::class.java) ?: ItemDraftState() } catch (_: Throwable) { ItemDraftState() }
  }

  /**
   * This runs after all property initializers, so _state already exists. Each refresh launches its
   * own coroutine and returns at once, so the network calls run concurrently and finish in no
   * fixed order.
   */
  init {
    // The channel is created first so that notifications raised by any later step have somewhere
    // to go.
    ensureNotificationChannel()
    refreshHolidayTheme()
    refreshSitePolicy()
    refreshCatalog()
    // For "ru", refreshUiTranslations would only reset the map to empty, and it is already empty
    // at startup, so the call is skipped.
    if (prefs.locale != "ru") refreshUiTranslations(prefs.locale)
    connectSocketIfAuthenticated()
  }

  /**
   * Launches a fetch and stores its result in sitePolicy, replacing the previous value whatever
   * the fetch returns.
   */
  fun refreshSitePolicy() {
    viewModelScope.launch {
      val policy = api.fetchPublicSiteConfig()
      _state.update { it.copy(sitePolicy = policy) }
    }
  }

  /**
   * The UI calls this after showing a toast, so the same message is not shown again when state is
   * re-emitted.
   */
  fun clearToast() { _state.update { it.copy(toastMessage = null) } }

  fun showToast(msg: String) {
    _state.update { it.copy(toastMessage = msg) }
  }

  /**
   * Clears only the in-memory lock. prefs.biometricEnabled stays as it is, so a new ViewModel
   * starts locked again.
   */
  fun unlockBiometric() { _state.update { it.copy(biometricLocked = false) } }

  /**
   * Persists the flag but leaves biometricLocked untouched, so enabling it locks the app only from
   * the next start.
   */
  fun setBiometricEnabled(enabled: Boolean) {
    prefs.biometricEnabled = enabled
    _state.update {
      it.copy(
        biometricEnabled = enabled,
        toastMessage = if (enabled) "Вход по отпечатку / Face ID включён" else "Биометрическая блокировка отключена",
      )
    }
  }

  /**
   * The mode is persisted by its enum name. At startup a stored name that matches no ThemeMode
   * entry falls back to LIGHT.
   */
  fun setThemeMode(mode: ThemeMode) { prefs.themeModeName = mode.name; _state.update { it.copy(themeMode = mode) } }
  /**
   * The locale is persisted and put in state before the refresh runs. For "ru" the refresh clears
   * uiTranslations; for any other code it fetches a fresh set.
   */
  fun setLocale(code: String) {
    prefs.locale = code
    _state.update { it.copy(locale = code, toastMessage = "Язык интерфейса и автоперевода: $code") }
    refreshUiTranslations(code)
  }

  /**
   * The country is read before the coroutine starts, so this request uses the country current at
   * call time. setCountry calls this again after its own state update.
   */
  fun refreshHolidayTheme() {
    val country = _state.value.countryCode
    viewModelScope.launch {
      // The API returns a pair of preset name and optional custom title. Both are stored as given.
      val (themeStr, customTitle) = api.fetchHolidayTheme(country)
      _state.update { it.copy(holidayPreset = themeStr, holidayCustomTitle = customTitle) }
      val currentLocale = _state.value.locale
      // Translations are rebuilt only for a non-ru locale with an active holiday.
      // refreshUiTranslations adds holiday_badge and holiday_sub keys only when
      // holidayVisualStyleFor returns a style for the preset.
      if (currentLocale != "ru" && themeStr != "NONE") {
        refreshUiTranslations(currentLocale)
      }
    }
  }

    /**
     * Builds a map from key to built-in text, sends it to translateDynamic and merges the reply
     * into uiTranslations. Keys in the reply replace old values, and keys absent from it keep
     * their previous translation.
     */
    fun refreshUiTranslations(targetLang: String) {
        // Russian is the source language of the built-in texts, so nothing needs translating.
        if (targetLang.isBlank() || targetLang.equals("ru", ignoreCase = true)) {
            _state.update { it.copy(uiTranslations = emptyMap()) }
            return
        }
        // The holiday preset and the item list are read when the coroutine runs, not when the call
        // is made.
        viewModelScope.launch {
            val texts = mutableMapOf<String, String>()
            texts["tab_home"] = "Главная"
            texts["tab_search"] = "Поиск"
            texts["tab_post"] = "Подать"
            texts["tab_chats"] = "Чаты"
            texts["tab_account"] = "Кабинет"
            texts["hero_tagline"] = "SWAP Life · В каждом ненужном есть возможность"
            texts["hero_philosophy"] = "Философия SWAP LIFE: возвращаем ценность, бережём мир"
            texts["hero_slogan_0"] = "Меняй легко. Находи рядом. Живи свободнее."
            texts["hero_search_ph"] = "Поиск вещей, стройматериалов, услуг..."
            texts["hero_post_btn"] = "Подать за 30 сек"
            texts["hero_matches_btn"] = "Цепочки и матчи"
            texts["pill_near"] = "Рядом со мной"
            texts["pill_build"] = "Остатки стройматериалов"
            texts["pill_services"] = "Услуги и ремонт"
            texts["pill_give"] = "Отдам даром / Помощь"
            texts["pill_custom"] = "Необычные услуги (модерация)"
            texts["cat_title"] = "Категории обмена"
            texts["cat_all"] = "Все"
            texts["findings_title"] = "Находки дня"
            texts["findings_top"] = "Попасть в ТОП"
            texts["rec_badge"] = "РЕКОМЕНДАЦИЯ SWAP Life"
            texts["open_btn"] = "Открыть"
            texts["latest_title"] = "Свежие предложения"
            val preset = _state.value.holidayPreset
            val customTitle = _state.value.holidayCustomTitle
            // A null style adds no holiday keys. This happens when holidayVisualStyleFor returns
            // null for the preset.
            holidayVisualStyleFor(preset, customTitle)?.let { style ->
                texts["holiday_badge"] = style.title
                texts["holiday_sub"] = style.subtitle
            }
            // Only the first 12 items in the current list order get their titles translated, under
            // keys of the form item_title_ followed by the item id.
            _state.value.items.take(12).forEach { card ->
                texts["item_title_${card.id}"] = card.title
            }
            // targetLang is the locale code passed in, such as the one from setLocale or the
            // current state locale.
            val translated = api.translateDynamicRequest(texts, targetLang)
            // An empty reply is treated as nothing to merge, so earlier translations stay instead
            // of being wiped.
            if (translated.isNotEmpty()) {
                _state.update { it.copy(uiTranslations = it.uiTranslations + translated) }
            }
        }
    }

    /**
     * The country code is persisted, and the search filter's country is kept equal to it.
     */
    fun setCountry(code: String) {
        prefs.countryCode = code
        // The code is looked up in the SwapGeoAndCurrency table. An unknown code keeps the current
        // preferred currency, and the toast then shows the raw code in place of a country name.
        val country = SwapGeoAndCurrency.countries.firstOrNull { it.code == code }
        val currency = country?.defaultCurrency ?: _state.value.preferredCurrency
        prefs.preferredCurrency = currency
        _state.update {
            it.copy(
                countryCode = code,
                filters = it.filters.copy(country = code),
                preferredCurrency = currency,
                toastMessage = "Регион: ${country?.nameRu ?: code} ($currency)",
            )
        }
        // Both refreshes run after the state update, so they read the new countryCode and
        // filters.country. Calling them before the update would search and theme the old region.
        refreshHolidayTheme()
        refreshCatalog()
    }

    /**
     * Only the stored and displayed currency change. No catalog refresh is triggered.
     */
    fun setPreferredCurrency(currency: String) {
        prefs.preferredCurrency = currency
        _state.update { it.copy(preferredCurrency = currency) }
    }

    /**
     * The state takes prefs.apiBaseUrl back after the assignment, so it shows whatever value
     * SwapPrefs keeps. The catalog then reloads from the new server.
     */
    fun setApiBaseUrl(url: String) {
        prefs.apiBaseUrl = url
        _state.update {
            it.copy(
                apiBaseUrl = prefs.apiBaseUrl,
                toastMessage = "Сервер API обновлён",
            )
        }
        refreshCatalog()
    }

    /**
     * The transform runs with SearchFilters as receiver. No search runs here; callers apply the
     * new filters with runSearch.
     */
    fun updateFilters(transform: SearchFilters.() -> SearchFilters) {
        _state.update { it.copy(filters = it.filters.transform()) }
    }

    /**
     * An override replaces the filter query for this search and is stored back into filters.
     */
    fun runSearch(queryOverride: String? = null) {
        val f = _state.value.filters
        // A blank override or a blank query skips the recent-search bookkeeping, but the catalog
        // still refreshes.
        val effectiveQuery = (queryOverride ?: f.query).trim()
        if (effectiveQuery.isNotEmpty()) {
            // The new query goes first and duplicates keep their first position, with at most 8
            // entries. Example: with recent [a,b,c,d,e,f,g,h], searching c gives
            // [c,a,b,d,e,f,g,h].
            val updatedRecent = (listOf(effectiveQuery) + prefs.recentSearches)
                .distinct()
                .take(8)
            prefs.recentSearches = updatedRecent
            _state.update {
                it.copy(
                    recentSearches = updatedRecent,
                    filters = f.copy(query = effectiveQuery),
                )
            }
        }
        refreshCatalog()
    }

    /**
     * Keeps the saved search only in state, newest first. The id comes from the current
     * millisecond.
     */
    fun saveCurrentSearch(name: String) {
        val f = _state.value.filters
        // The name falls back to the query, and then to a fixed default, when blank. notify is
        // always true for searches saved here.
        val saved = SavedSearch(
            id = "ss-${System.currentTimeMillis()}",
            name = name.ifBlank { f.query.ifBlank { "Подборка SWAP Life" } },
            queryText = f.query,
            categorySlug = f.categorySlug,
            country = f.country,
            notify = true,
        )
        _state.update {
            it.copy(
                savedSearches = listOf(saved) + it.savedSearches,
                toastMessage = "Поиск сохранён в избранные подборки",
            )
        }
    }

    /**
     * Filters are read before the coroutine starts, so edits made during the request apply only to
     * the next refresh. isSearching is cleared in both result branches.
     */
    fun refreshCatalog() {
        val filters = _state.value.filters
        viewModelScope.launch {
            _state.update { it.copy(isSearching = true) }
            // Price strings that do not parse as numbers are sent as null. When nearbyOnly is set,
            // the sort is forced to "nearby" whatever filters.sort holds.
            when (val result = api.searchItems(filters.query, filters.categorySlug, filters.country, filters.exchangeMode, filters.minPrice.toDoubleOrNull(), filters.maxPrice.toDoubleOrNull(), if (filters.nearbyOnly) "nearby" else filters.sort)) {
                is ApiOutcome.Success -> {
                    // Listings created on this device are kept in front of the server results.
                    val local = _state.value.items.filter { it.id.startsWith("local-") }
                    // Server results are appended after the local- items without removing
                    // duplicates. serverOnline marks that the last search reached the server.
                    _state.update { it.copy(serverOnline = true, items = local + result.data, isSearching = false) }
                    // New server items need their titles translated, so a non-ru locale triggers a
                    // translation rebuild.
                    if (_state.value.locale != "ru") {
                        refreshUiTranslations(_state.value.locale)
                    }
                }
                is ApiOutcome.OfflineFallback -> {
                    // Ids starting with local- are the ones publishDraft gives new listings, so
                    // these survive every refresh.
                    val local = _state.value.items.filter { it.id.startsWith("local-") }
                    // Offline data is merged with the local items and deduplicated by id.
                    // distinctBy keeps the first occurrence, so a local item wins over a fallback
                    // item with the same id.
                    val merged = (local + result.data).distinctBy { it.id }
                    _state.update { it.copy(serverOnline = false, items = merged, isSearching = false) }
                }
            }
        }
    }

    /**
     * Toggles nearbyOnly and always sets the sort to "nearby", then reloads the catalog.
     * Coordinates, when found, appear only in the toast; they are not added to the filters.
     */
    fun activateNearbyGpsFilter() {
        val ctx = getApplication<Application>()
        // Either fine or coarse location permission is enough to try reading a location.
        val hasFine = ContextCompat.checkSelfPermission(ctx, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED
        val hasCoarse = ContextCompat.checkSelfPermission(ctx, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED
        if (hasFine || hasCoarse) {
            try {
                val lm = ctx.getSystemService(Context.LOCATION_SERVICE) as LocationManager
                // getLastKnownLocation can return null when a provider has no cached fix, so the
                // network provider is tried first and GPS second.
                val loc = lm.getLastKnownLocation(LocationManager.NETWORK_PROVIDER)
                    ?: lm.getLastKnownLocation(LocationManager.GPS_PROVIDER)
                // String.format without a Locale uses the device default locale, so the decimal
                // separator follows the device. An example output is "43.24, 76.89".
                val info = if (loc != null) {
                    " (" + String.format("%.2f, %.2f", loc.latitude, loc.longitude) + ")"
                } else {
                    ""
                }
                // The toast is chosen from nearbyOnly before the flip. If it was off, the nearby
                // message is shown; if it was on, the removal message is shown.
                _state.update { state ->
                    state.copy(
                        filters = state.filters.copy(sort = "nearby", nearbyOnly = !state.filters.nearbyOnly),
                        toastMessage = if (!state.filters.nearbyOnly) "Показаны лоты рядом по GPS" + info else "Фильтр по расстоянию снят"
                    )
                }
                refreshCatalog()
                // Returning here keeps the fallback block below from toggling nearbyOnly a second
                // time.
                return
            } catch (_: Throwable) {
                // Location lookup failed: fall back to distance sorting without coordinates.
            }
        }
        // Reached without permission or after a caught failure. It flips the same flags but shows
        // one fixed toast whichever way nearbyOnly flips.
        _state.update { state ->
            state.copy(
                filters = state.filters.copy(sort = "nearby", nearbyOnly = !state.filters.nearbyOnly),
                toastMessage = "Сортировка по расстоянию от вас включена"
            )
        }
        refreshCatalog()
    }

    /**
     * Favorites exist only in state and are not written to prefs.
     */
    fun toggleFavorite(itemId: String) {
        _state.update { state ->
            val favorites = state.favoriteIds
            val updated = if (itemId in favorites) favorites - itemId else favorites + itemId
            // The toast is chosen from the updated set, so it reports the action just taken.
            state.copy(favoriteIds = updated, toastMessage = if (itemId in updated) "Добавлено в избранное ❤️" else "Удалено из избранного")
        }
    }

    /**
     * Allows at most 3 items. Example: with two selected, adding a third shows (3/3); a fourth is
     * refused with a toast and the set is left unchanged.
     */
    fun toggleCompare(itemId: String) {
        _state.update { state ->
            if (itemId in state.compareIds) {
                // Removing an item is always allowed and leaves toastMessage as it was.
                state.copy(compareIds = state.compareIds - itemId)
            } else if (state.compareIds.size >= 3) {
                state.copy(toastMessage = "Для сравнения выберите до 3 лотов")
            } else {
                state.copy(compareIds = state.compareIds + itemId, toastMessage = "Лот добавлен к сравнению (${state.compareIds.size + 1}/3)")
            }
        }
    }

    /**
     * Adds the user id to blockedUserIds in state only. unblockUser removes it again.
     */
    fun blockUser(userId: String) {
        _state.update { s ->
            s.copy(blockedUserIds = s.blockedUserIds + userId, toastMessage = "Пользователь заблокирован — его лоты скрыты")
        }
    }

    fun submitReport(targetType: String, targetId: String, reason: String) {
        _state.update { it.copy(toastMessage = "Жалоба ($reason) отправлена модераторам SWAP Life") }
    }

    /**
     * Reports the outcome through onDone. viewModelScope runs on the main dispatcher, so the
     * callback can touch UI directly.
     */
    fun login(phone: String, password: String, onDone: (Boolean, String?) -> Unit) {
        viewModelScope.launch {
            val outcome = api.loginWithPassword(phone, password)
            // Only this password-login path also sets serverOnline to true. The socket is
            // connected before onDone runs.
            if (outcome.isSuccess) {
                val user = outcome.getOrThrow()
                _state.update { it.copy(currentUser = user, serverOnline = true, toastMessage = "С возвращением, ${user.displayName}!") }
                connectSocketIfAuthenticated()
                onDone(true, "Вход выполнен")
            } else {
                // Uses the failure's message when it has one, otherwise a fixed fallback text.
                val msg = outcome.exceptionOrNull()?.message ?: "Просим прощения, ведутся технические работы. Пожалуйста, попробуйте чуть позже."
                onDone(false, msg)
            }
        }
    }

    /**
     * onResult is always called, with either the server's success string or a fixed failure text.
     */
    fun sendOtp(phone: String, purpose: String = "LOGIN", onResult: (String) -> Unit) {
        viewModelScope.launch {
            val res = api.sendOtp(phone, purpose)
            onResult(res.getOrElse { "Не удалось отправить SMS-код: проверьте подключение к серверу." })
        }
    }

    /**
     * The same flow as login, except that serverOnline is left unchanged on success.
     */
    fun loginWithOtp(phone: String, code: String, onDone: (Boolean, String) -> Unit) {
        viewModelScope.launch {
            val res = api.loginWithOtp(phone, code)
            if (res.isSuccess) {
                val user = res.getOrThrow()
                _state.update { it.copy(currentUser = user, toastMessage = "С возвращением, ${user.displayName}!") }
                connectSocketIfAuthenticated()
                onDone(true, "Вход выполнен")
            } else {
                onDone(false, "Неверный или просроченный SMS-код (${res.exceptionOrNull()?.message}).")
            }
        }
    }

    /**
     * A password of at least 4 characters goes to the backend; anything shorter, including the
     * default empty string, creates a local account with no request. Only the backend path
     * connects the socket.
     */
    fun registerUser(displayName: String, phone: String, email: String, city: String, country: String, localeCode: String, referralCode: String, password: String = "", onDone: ((Boolean, String) -> Unit)? = null) {
        if (password.length >= 4) {
            viewModelScope.launch {
                val res = api.registerAccountRequest(localeCode, phone, password, displayName, country, email)
                if (res.isSuccess) {
                    val backendUser = res.getOrThrow()
                    // Locale and country are persisted, but the currency from the backend user is
                    // only put in state.
                    prefs.locale = localeCode
                    prefs.countryCode = country
                    _state.update {
                        it.copy(
                            currentUser = backendUser,
                            locale = localeCode,
                            countryCode = country,
                            preferredCurrency = backendUser.preferredCurrency,
                            toastMessage = "Добро пожаловать, ${backendUser.displayName}!"
                        )
                    }
                    connectSocketIfAuthenticated()
                    onDone?.invoke(true, "Аккаунт создан!")
                } else {
                    // onDone is optional, so a caller that passes none gets no report of success
                    // or failure.
                    onDone?.invoke(false, res.exceptionOrNull()?.message ?: "Ошибка регистрации")
                }
            }
            return
        }

        // Passwords shorter than 4 characters create a local account without a backend call.
        val cleanEmail = email.trim().lowercase(Locale.ROOT).ifBlank { null }
        
        val id = "user-${System.currentTimeMillis()}"
        val finalName = displayName.ifBlank { "Новый участник SWAP Life" }
        val finalCity = city.ifBlank { "Алматы" }
        
        // The default currency comes from the country table, or EUR when the code is not listed.
        val defaultCurrency = SwapGeoAndCurrency.countries.find { it.code == country }?.defaultCurrency ?: "EUR"

        var initialSlots = 30
        var topDays = 0
        // A non-blank referral code is not checked. Any value raises the limit from 30 to 33 slots
        // and gives 3 bonus top days.
        if (referralCode.isNotBlank()) {
            initialSlots += 3
            topDays += 3
        }
        // Built from the raw displayName, not finalName. Example: "Anna" with a random 42 gives
        // SWAP-ANN42, and a blank name gives SWAP- followed by the two digits.
        val referralId = "SWAP-${displayName.take(3).uppercase()}${(10..99).random()}"

        val newUser = AuthUser(
            id = id,
            displayName = finalName,
            phone = phone,
            email = cleanEmail,
            city = finalCity,
            country = country,
            locale = localeCode,
            chatLang = localeCode,
            preferredCurrency = defaultCurrency,
            activeItemsLimit = initialSlots,
            bonusTopDays = topDays,
            referralCode = referralId,
        )
        prefs.locale = localeCode
        prefs.countryCode = country
        _state.update {
            it.copy(
                currentUser = newUser,
                locale = localeCode,
                countryCode = country,
                preferredCurrency = newUser.preferredCurrency,
                toastMessage = if (referralCode.isNotBlank()) "Добро пожаловать! Бонус +3 слота и 3 дня ТОП активирован" else "Аккаунт создан!"
            )
        }
        onDone?.invoke(true, "Аккаунт создан!")
    }

    /**
     * Clears stored auth and disconnects the socket. Items, rooms, favorites and other in-memory
     * state stay as they are.
     */
    fun logout() {
        prefs.clearAuth()
        socketManager.disconnect()
        _state.update {
            it.copy(
                currentUser = null,
                toastMessage = "Вы вышли из аккаунта"
            )
        }
    }

    fun unblockUser(userId: String) {
        _state.update {
            it.copy(
                blockedUserIds = it.blockedUserIds - userId,
                toastMessage = "Пользователь разблокирован"
            )
        }
    }

    /**
     * Needs a logged-in user, otherwise it does nothing. A blank email becomes null, and the about
     * text is stored in userAbout, not on the user.
     */
    fun updateProfileFull(displayName: String, email: String, about: String, city: String, country: String, chatLang: String) {
        val cur = _state.value.currentUser ?: return
        // prefs.locale receives chatLang, and the stored country changes too.
        prefs.locale = chatLang
        prefs.countryCode = country
        _state.update { it.copy(
            currentUser = cur.copy(
                displayName = displayName,
                email = email.takeIf { em -> em.isNotBlank() },
                city = city,
                country = country,
                chatLang = chatLang
            ),
            countryCode = country,
            userAbout = about,
            toastMessage = "Профиль SWAP Life сохранён ✓"
        ) }
    }

    /**
     * Kotlin's lowercase() uses the invariant locale, so the address is normalized the same way on
     * every device.
     */
    fun requestEmailVerifyCode(email: String, onDone: (Boolean, String) -> Unit) {
        viewModelScope.launch {
            val normalized = email.trim().lowercase()
            val (success, message) = api.requestEmailVerifyCode(normalized)
            onDone(success, message)
        }
    }

    fun confirmEmailVerifyCode(email: String, code: String, onDone: (Boolean, String) -> Unit) {
        viewModelScope.launch {
            // The email gets the same trim and lowercase as the request step, so both calls send
            // the same address. The code is trimmed as well.
            val (success, message) = api.confirmEmailVerifyCode(email.trim().lowercase(), code.trim())
            onDone(success, message)
        }
    }

    /**
     * The locale is read when the coroutine starts. The result string is passed to onResult
     * unchanged.
     */
    fun rewritePoliteText(text: String, mode: String = "chat", onResult: (String) -> Unit) {
        viewModelScope.launch {
            val locale = _state.value.locale
            val result = api.rewritePoliteTextRequest(locale, text, mode)
            onResult(result)
        }
    }

    /**
     * A null result reaches onResult as is, so callers must handle a failed lookup.
     */
    fun lookupSpecsOnline(query: String, onResult: (WebLookupResult?) -> Unit) {
        viewModelScope.launch {
            val locale = _state.value.locale
            val result = api.lookupItemSpecsOnline(query, locale)
            onResult(result)
        }
    }

    /**
     * Reads the picked image and uploads it on the IO dispatcher. The new state's currentUser is
     * the user captured at call time, with only avatarUrl replaced.
     */
    fun updateAvatarFromUri(uri: Uri) {
        val cur = _state.value.currentUser ?: return
        val context = getApplication<Application>()
        viewModelScope.launch(Dispatchers.IO) {
            // A null stream or a null upload result ends the coroutine quietly, with no toast.
            val bytes = context.contentResolver.openInputStream(uri)?.use { it.readBytes() } ?: return@launch
            val avatarUrl = api.uploadAvatar(bytes) ?: return@launch
            _state.update { it.copy(currentUser = cur.copy(avatarUrl = avatarUrl)) }
        }
    }

    /**
     * notifPrefs maps event type to channel to on/off. A missing entry counts as off, so the first
     * toggle turns it on.
     */
    fun toggleNotifPref(eventType: String, channel: String) {
        _state.update { state ->
            val currentMap = state.notifPrefs.toMutableMap()
            val channels = (currentMap[eventType] ?: emptyMap()).toMutableMap()
            val current = channels[channel] ?: false
            channels[channel] = !current
            currentMap[eventType] = channels
            state.copy(notifPrefs = currentMap)
        }
    }

    /**
     * Keeps only the first listed session, or a fixed label when the list is empty.
     */
    fun revokeOtherSessions() {
        _state.update { state ->
            val current = state.sessions.firstOrNull() ?: "Текущий Android-телефон · Активна сейчас"
            state.copy(
                sessions = listOf(current),
                toastMessage = "Другие сеансы завершены"
            )
        }
    }

    /**
     * Builds the export from current state, with counts instead of full lists for items,
     * favorites, marks and rooms.
     */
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
        // Returns the map as one JSON string; the user object is written out field by field.
        return gson.toJson(data)
    }

    /**
     * Turns an ItemCard back into a draft. stagedPhotos are left untouched, and the draft is not
     * written to prefs until the next updateDraft.
     */
    fun loadItemForEdit(item: ItemCard) {
        // defectsText is split on the same separator publishDraft joins with, and tag entries are
        // dropped. Example: tags [scratch] and text "scratch · dent" leave "dent" as the free
        // text.
        _state.update { 
            it.copy(
                draft = ItemDraftState(
                    editingItemId = item.id,
                    title = item.title,
                    description = item.description,
                    brandModel = item.brandModel ?: "",
                    categoryId = item.categoryId.ifBlank { "cat-elec" },
                    condition = item.condition,
                    exchangeMode = item.exchangeMode,
                    priceAmount = item.exchangeValue.amount,
                    priceCurrency = item.exchangeValue.currency,
                    desiredSummary = item.desiredSummary,
                    desiredCategoryIds = item.desiredSpecs.categories,
                    defectsText = item.defectsText.orEmpty().split(" · ").filterNot { it in item.defectsTags }.joinToString(" · "),
                    selectedDefectTags = item.defectsTags.toSet(),
                    city = item.city,
                    country = item.country,
                    deliveryOptions = item.deliveryOptions.toSet(),
                    isCustomUnusualService = item.serviceInfo?.isCustomUnusual == true,
                    customServiceDescription = item.serviceInfo?.customServiceDescription ?: ""
                ),
                toastMessage = "Загружен лот для редактирования ✏️"
            )
        }
    }

    /**
     * PAUSED becomes ACTIVE, and any other status, such as ARCHIVED, becomes PAUSED.
     */
    fun toggleItemPause(itemId: String) {
        _state.update { state ->
            // Stays "обновлён" when no item with this id is found
            var statusStr = "обновлён"
            // statusStr is a local var that the map lambda changes when the id matches. It is read
            // after mapping to build the toast.
            val updatedItems = state.items.map {
                if (it.id == itemId) {
                    val newStatus = if (it.status == "PAUSED") "ACTIVE" else "PAUSED"
                    statusStr = if (newStatus == "PAUSED") "приостановлен" else "активирован"
                    it.copy(status = newStatus)
                } else it
            }
            state.copy(
                items = updatedItems,
                toastMessage = "Лот $statusStr"
            )
        }
    }

    /**
     * Only status changes. The message is set even when no item has this id.
     */
    fun extendItemDays(itemId: String) {
        // status receives a fixed display text instead of a code. toggleItemPause later sees it as
        // not PAUSED and sets it to PAUSED.
        _state.update { s ->
            s.copy(
                items = s.items.map { item ->
                    if (item.id != itemId) item
                    else item.copy(
                        status = "\u041f\u0440\u043e\u0434\u043b\u0435\u043d\u043e +30 \u0434\u043d.",
                    )
                },
                toastMessage = "\u0421\u0440\u043e\u043a \u043f\u0443\u0431\u043b\u0438\u043a\u0430\u0446\u0438\u0438 \u043f\u0440\u043e\u0434\u043b\u0451\u043d \u043d\u0430 30 \u0434\u043d\u0435\u0439 \u2713",
            )
        }
    }

    /**
     * The item stays in the list with status ARCHIVED; nothing is removed.
     */
    fun archiveItem(itemId: String) {
        _state.update { s ->
            s.copy(
                items = s.items.map { item ->
                    if (item.id != itemId) item
                    else item.copy(
                        status = "ARCHIVED",
                    )
                },
                toastMessage = "\u041b\u043e\u0442 \u043f\u0435\u0440\u0435\u043d\u0435\u0441\u0451\u043d \u0432 \u0430\u0440\u0445\u0438\u0432",
            )
        }
    }

    /**
     * The item status becomes ACTIVE or REJECTED. The moderation status changes only when the item
     * has serviceInfo; a null serviceInfo stays null.
     */
    fun approveStrictModerationDemo(itemId: String, approved: Boolean) {
        _state.update { s ->
            s.copy(
                items = s.items.map { item ->
                    if (item.id != itemId) return@map item
                    item.copy(
                        status = if (approved) "ACTIVE" else "REJECTED",
                        serviceInfo = item.serviceInfo?.copy(
                            moderationStatus = if (approved) "APPROVED" else "REJECTED",
                        ),
                    )
                },
                toastMessage = if (approved) "\u041c\u043e\u0434\u0435\u0440\u0430\u0446\u0438\u044f \u043f\u0440\u043e\u0439\u0434\u0435\u043d\u0430 \u2014 \u0443\u0441\u043b\u0443\u0433\u0430 \u0430\u043a\u0442\u0438\u0432\u043d\u0430 \u2713" else "\u0423\u0441\u043b\u0443\u0433\u0430 \u043e\u0442\u043a\u043b\u043e\u043d\u0435\u043d\u0430 \u043c\u043e\u0434\u0435\u0440\u0430\u0442\u043e\u0440\u043e\u043c",
            )
        }
    }

    /**
     * A null id clears the billing target.
     */
    fun selectBillingItem(itemId: String?) {
        _state.update { it.copy(billingTargetItemId = itemId) }
    }

    /**
     * The mark is kept with status WITHDRAWN, not removed.
     */
    fun withdrawMark(markId: String) {
        _state.update { s ->
            s.copy(
                marks = s.marks.map { mark ->
                    if (mark.id != markId) mark
                    else mark.copy(status = "WITHDRAWN")
                },
                toastMessage = "\u041e\u0442\u043c\u0435\u0442\u043a\u0430 \u0438\u043d\u0442\u0435\u0440\u0435\u0441\u0430 \u043e\u0442\u043e\u0437\u0432\u0430\u043d\u0430",
            )
        }
    }

    /**
     * Returns the id of the chat room to open for an opportunity. An existing room with the same
     * partner user is reused, whatever items it was opened for.
     */
    fun startOpportunityRoom(opp: OpportunityItem): String {
        val current = _state.value
        val existing = current.rooms.firstOrNull { it.partner.id == opp.partnerItem.owner.id }
        // This check comes before the login check, so an existing room id is returned even when no
        // user is logged in.
        if (existing != null) return existing.id

        val roomId = "room-opp-${System.currentTimeMillis()}"
        val partner = opp.partnerItem.owner
        // fairnessScore is put into the greeting as a percentage, followed by the opportunity
        // summary.
        val hint = "\u0417\u0434\u0440\u0430\u0432\u0441\u0442\u0432\u0443\u0439\u0442\u0435! \u0421\u0438\u0441\u0442\u0435\u043c\u0430 SWAP Life \u043d\u0430\u0448\u043b\u0430 \u0441\u043e\u0432\u043f\u0430\u0434\u0435\u043d\u0438\u0435 (${opp.fairnessScore}%): ${opp.summary}"
        // With no current user the function returns an empty string and no room is created.
        val me = current.currentUser ?: return ""
        val initialMessages = listOf(
            ChatMessage(
                id = "m-${System.nanoTime()}",
                roomId = roomId,
                senderId = me.id,
                senderName = me.displayName,
                text = hint,
                createdAt = "\u0421\u0435\u0439\u0447\u0430\u0441",
            ),
        )
        // A CHAIN opportunity is titled after the user's own item; any other kind is titled after
        // the partner's item.
        val newRoom = ChatRoom(
            id = roomId,
            title = if (opp.kind == "CHAIN") {
                "\u0426\u0435\u043f\u043e\u0447\u043a\u0430 SWAP Life: ${opp.myItem.title}"
            } else {
                "\u0421\u043e\u0432\u043f\u0430\u0434\u0435\u043d\u0438\u0435: ${opp.partnerItem.title}"
            },
            partner = partner,
            lastMessage = hint,
            updatedAt = "\u0421\u0435\u0439\u0447\u0430\u0441",
            myItem = opp.myItem,
            partnerItem = opp.partnerItem,
            messages = initialMessages,
        )
        // The new room goes to the front of the list, so it shows first.
        _state.update { s ->
            s.copy(
                rooms = listOf(newRoom) + s.rooms,
                toastMessage = "\u041e\u0442\u043a\u0440\u044b\u0442 \u0447\u0430\u0442 \u043f\u043e \u0441\u043e\u0432\u043f\u0430\u0434\u0435\u043d\u0438\u044e \uD83E\uDD1D",
            )
        }
        return roomId
    }

    /**
     * Unlike updateProfileFull, this sets the user's locale field to chatLang and leaves chatLang,
     * email and about untouched.
     */
    fun updateProfile(
        displayName: String,
        city: String,
        country: String,
        chatLang: String,
    ) {
        val cur = _state.value.currentUser ?: return
        prefs.locale = chatLang
        prefs.countryCode = country
        _state.update { s ->
            s.copy(
                currentUser = cur.copy(
                    displayName = displayName,
                    city = city,
                    country = country,
                    locale = chatLang,
                ),
                countryCode = country,
                toastMessage = "\u041f\u0440\u043e\u0444\u0438\u043b\u044c \u043e\u0431\u043d\u043e\u0432\u043b\u0451\u043d",
            )
        }
    }

    /**
     * Processes at most 20 URIs per call on the IO dispatcher. The limit applies per call, not to
     * the total already staged.
     */
    fun addPhotosFromUris(uris: List<Uri>) {
        val ctx = getApplication<Application>()
        viewModelScope.launch(Dispatchers.IO) {
            val staged = mutableListOf<StagedPhoto>()
            for (uri in uris.take(20)) {
                val jpegFile = PhotoStudioEngine.createCacheJpegFile(ctx)
                // A URI whose full-quality JPEG export fails is skipped. Nothing is staged for it
                // and no toast is shown.
                if (!PhotoStudioEngine.exportFullQualityJpegFromUri(ctx, uri, jpegFile)) continue
                // The bitmap kept here lets updateStagedPhotoConfig re-render from the source
                // later.
                val sourceBitmap = PhotoStudioEngine.loadPreviewForStrictUri(ctx, uri) ?: continue
                // The default zoom is 3.5 / the source bitmap's aspectRatio, clamped to 0.15..4.
                // For example, an aspectRatio of 1.75 gives 2.0, and an aspectRatio of 0.5 gives 7,
                // which is clamped to 4.
                val defaultConfig = PhotoEditConfig(
                    zoomScale = (3.5f / sourceBitmap.aspectRatio).coerceIn(0.15f, 4f),
                )
                // The preview and its WebP export use the default config computed just above.
                val previewBitmap = PhotoStudioEngine.render4x3Preview(sourceBitmap, defaultConfig)
                val webpFile = PhotoStudioEngine.exportToWebpFile(ctx, previewBitmap)
                staged.add(
                    StagedPhoto(
                        id = "ph-${System.nanoTime()}", sourceUri = uri,
                        previewBitmap = previewBitmap,
                        exportedFile = webpFile,
                        config = defaultConfig,
                        sourceBitmap = sourceBitmap,
                    ),
                )
            }
            // When every URI failed, state is left unchanged and no toast appears.
            if (staged.isNotEmpty()) {
                _state.update { s ->
                    val covered = if (s.stagedPhotos.none { it.isCover }) {
                        staged.mapIndexed { i, p -> if (i == 0) p.copy(isCover = true) else p }
                    } else {
                        staged
                    }
                    s.copy(
                        stagedPhotos = s.stagedPhotos + covered,
                        toastMessage = "\u0424\u043e\u0442\u043e \u043f\u043e\u0434\u0433\u043e\u0442\u043e\u0432\u043b\u0435\u043d\u044b (JPEG \u2192 4:3 WebP)",
                    )
                }
            }
        }
    }

    /**
     * Copies the video into the cache on the IO dispatcher. A null result means
     * copyStrictVideoToCache rejected or failed the copy.
     */
    fun attachVideoFromUri(uri: Uri) {
        val ctx = getApplication<Application>()
        viewModelScope.launch(Dispatchers.IO) {
            val file = PhotoStudioEngine.copyStrictVideoToCache(ctx, uri)
            _state.update { s ->
                if (file == null) {
                    s.copy(toastMessage = "\u042d\u043b\u0435\u043a\u0442\u0440\u043e\u043d\u043d\u044b\u0439 \u043d\u043e\u0441\u0438\u0442\u0435\u043b\u044c \u043f\u0440\u0438\u043d\u044f\u0442 \u0441\u0442\u0440\u043e\u0433\u043e \u043d\u0435\u0437\u0430\u0434\u043e\u043b\u0433\u043e \u0440\u043e\u043b\u0438\u043a\u0430 (\u0434\u043e 60\u0441)")
                } else {
                    // The absolute cache path is stored in stagedVideoName and replaces any
                    // earlier video.
                    s.copy(
                        stagedVideoName = file.absolutePath,
                        toastMessage = "\u0414\u043e\u0431\u0430\u0432\u043b\u0435\u043d \u044d\u043b\u0435\u043a\u0442\u0440\u043e\u043d\u043d\u044b\u0439 \u043d\u043e\u0441\u0438\u0442\u0435\u043b\u044c",
                    )
                }
            }
        }
    }

    /**
     * Re-renders one staged photo with a new config from its kept source bitmap and writes a new
     * WebP file each time.
     */
    fun updateStagedPhotoConfig(photoId: String, newConfig: PhotoEditConfig) {
        val ctx = getApplication<Application>()
        viewModelScope.launch(Dispatchers.IO) {
            // Returns quietly when the photo is gone or has no source bitmap.
            val target = _state.value.stagedPhotos.find { it.id == photoId } ?: return@launch
            val source = target.sourceBitmap ?: return@launch
            val rendered = PhotoStudioEngine.render4x3Preview(source, newConfig)
            val webpFile = PhotoStudioEngine.exportToWebpFile(ctx, rendered)
            // The match is by id at write time. A photo removed during rendering is not brought
            // back, because map finds no entry for it.
            _state.update { s ->
                s.copy(
                    stagedPhotos = s.stagedPhotos.map { p ->
                        if (p.id != photoId) return@map p
                        p.copy(
                            config = newConfig,
                            previewBitmap = rendered,
                            exportedFile = webpFile,
                        )
                    },
                )
            }
        }
    }

    /**
     * Marks exactly the photo with this id as cover. An unknown id clears every cover flag, and
     * publishDraft then falls back to the first photo.
     */
    fun setCoverPhoto(photoId: String) {
        _state.update { s ->
            s.copy(
                stagedPhotos = s.stagedPhotos.map { p ->
                    p.copy(isCover = p.id == photoId)
                },
            )
        }
    }

    fun removeStagedPhoto(photoId: String) {
        _state.update { st ->
            val filtered = st.stagedPhotos.filter { it.id != photoId }
            // If the cover photo was removed, the first remaining photo becomes the cover
            val updated = if (filtered.isNotEmpty() && filtered.none { it.isCover }) {
                // Example: removing the cover from [A(cover), B, C] makes B the cover.
                filtered.mapIndexed { index, photo -> photo.copy(isCover = index == 0) }
            } else filtered
            st.copy(stagedPhotos = updated)
        }
    }

    /**
     * Every draft change goes through here, so the stored draft always matches the one in state.
     */
    fun updateDraft(transform: (ItemDraftState) -> ItemDraftState) {
        _state.update { st ->
            val updated = transform(st.draft)
            saveDraft(updated)
            st.copy(draft = updated)
        }
    }

    /**
     * Keeps one level of undo. A second AI change overwrites the snapshot with the draft the first
     * change produced.
     */
    fun applyAiDraftWithUndo(sourceLabel: String, transform: (ItemDraftState) -> ItemDraftState) {
        _state.update { st ->
            val previous = st.draft
            val updated = transform(st.draft)
            // Later manual edits through updateDraft leave the snapshot in place, so a revert also
            // discards those edits.
            saveDraft(updated)
            st.copy(
                draft = updated,
                aiUndoSnapshot = previous,
                aiUndoSourceLabel = sourceLabel
            )
        }
    }

    /**
     * Restores the snapshot, saves it to prefs and clears the undo fields. Without a snapshot the
     * same state is returned, so nothing is emitted.
     */
    fun revertAiDraftChanges() {
        _state.update { st ->
            val snapshot = st.aiUndoSnapshot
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
     * survive, the price is emptied, and every other field takes its default.
     */
    fun clearDraftFieldsKeepingPhotos() {
        // The undo snapshot is dropped as well, so an earlier AI change can no longer be reverted
        // after clearing.
        _state.update { st ->
            val clearedDraft = ItemDraftState(
                editingItemId = st.draft.editingItemId,
                priceAmount = "",
                priceCurrency = st.draft.priceCurrency,
                city = st.draft.city,
                country = st.draft.country
            )
            saveDraft(clearedDraft)
            st.copy(
                draft = clearedDraft,
                aiUndoSnapshot = null,
                aiUndoSourceLabel = null,
                toastMessage = "Все текстовые поля очищены (фотографии сохранены) 🧹"
            )
        }
    }

    /**
     * Guesses a category from title keywords, matched case-insensitively. The first matching
     * branch wins, and no match keeps the current category.
     */
    fun runAiFillDraftFromTitle() {
        val d = _state.value.draft
        // The fallback title is only used in a generated description; the draft's title field is
        // not changed.
        val title = d.title.ifBlank { "Современный гаджет или инструмент" }
        val guessedCat = when {
            title.contains("плитк", true) || title.contains("цемент", true) || title.contains("ламинат", true) -> "cat-build-tile"
            title.contains("услуг", true) || title.contains("ремонт", true) || title.contains("электрик", true) -> "cat-srv-home"
            title.contains("гитар", true) -> "cat-music"
            title.contains("камер", true) -> "cat-photo-cam"
            else -> d.categoryId
        }
        // An existing description is kept, and only a blank one gets generated text.
        val cleanDesc = if (d.description.isBlank()) {
            "Лот «${title}» в ухоженном состоянии. Готов показать вживую или сделать видеообзор перед обменом. Рассмотрю равноценный бартер или услугу мастера."
        } else d.description

        // Goes through applyAiDraftWithUndo so the user can revert. desiredSummary is filled only
        // when blank.
        applyAiDraftWithUndo("общий ИИ-помощник") {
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
        // A blank description does nothing, with no toast.
        if (d.description.isBlank()) return
        // Apply the local rewrite at once, then replace it with the server version if that differs
        val localPolite = TextPolishHelper.rewriteInPoliteListing(d.description)
        updateDraft { it.copy(description = localPolite) }
        showToast("Текст приведён в вежливый и грамотный стиль ✓")
        viewModelScope.launch {
            // The request sends the original description, not the local rewrite. A server reply
            // equal to the original leaves the local rewrite in place.
            val apiPolite = api.rewritePoliteTextRequest(text = d.description, mode = "listing", locale = _state.value.locale)
            if (apiPolite.isNotBlank() && apiPolite != d.description) {
                updateDraft { it.copy(description = apiPolite) }
            }
        }
    }

    /**
     * Checks run in this order: logged in, a title of at least 3 trimmed characters, then for
     * special-moderation services a description of at least 15 characters. Each failed check shows
     * a toast and returns without changing the draft.
     */
    fun publishDraft(onPublished: (ItemCard) -> Unit) {
        val st = state.value
        val d = st.draft
        val user = st.currentUser ?: run {
            showToast("Войдите в аккаунт для публикации объявления")
            return
        }
        val cat = CatalogSeed.findCategory(d.categoryId)
        // A service counts as custom when its category requires special moderation or the draft
        // flags it.
        val isCustomSrv = cat?.requiresSpecialModeration == true || d.isCustomUnusualService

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
        
        // A photo without an exported file yields null here, so the next step falls through to the
        // first photo's file.
        var coverUri = coverPhoto?.exportedFile?.toURI()?.toString()
        if (coverUri == null) {
            coverUri = st.stagedPhotos.firstOrNull()?.exportedFile?.toURI()?.toString() ?: "https://images.unsplash.com/photo-1519710164239-da123dc03ef4?w=900"
        }

        val mediaRefs = if (st.stagedPhotos.isNotEmpty()) {
            st.stagedPhotos.map {
                // Each photo uses its exported WebP file when one exists, otherwise its source
                // URI. Its edit settings are copied into the MediaRef.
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
            // With no staged photos, one placeholder MediaRef is built from the cover address.
            listOf(MediaRef("m-default-${System.currentTimeMillis()}", "image", coverUri, coverUri))
        }

        // Selected tags come first and the free text last, joined with the separator that
        // loadItemForEdit splits on. Empty parts are dropped.
        val combinedDefects = (d.selectedDefectTags.toList() + d.defectsText.trim())
            .filter { it.isNotEmpty() }
            .joinToString(" · ")

        // New listings get a local- id, which refreshCatalog keeps in front of server results.
        val targetId = d.editingItemId ?: "local-${System.currentTimeMillis()}"
        // When editing, the original card is looked up so its media can be reused.
        val existingOriginal = d.editingItemId?.let { editingId -> st.items.find { it.id == editingId } }

        // Если фото не были заменены, сохраняем существующие
        val finalCover = if (st.stagedPhotos.isEmpty()) existingOriginal?.coverUrl ?: coverUri else coverUri
        val finalMedia = if (st.stagedPhotos.isEmpty()) existingOriginal?.media ?: mediaRefs else mediaRefs

        // For GIVE_AWAY and HELP_ONLY the price is 0.00; otherwise a blank price becomes 100.00 in
        // the draft currency.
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
            serviceInfo = if (cat?.isMutualHelp == true || isCustomSrv) {
                // Only mutual-help categories or custom services get serviceInfo. Custom services
                // stay pending strict moderation; the rest are approved at once.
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

        // The stored draft is cleared directly. The fresh draft set below is not saved, so the
        // next start restores an empty ItemDraftState.
        prefs.draftItemJson = null
        // An edit replaces the item with the same id, and a new listing is prepended. Photos are
        // cleared, and the new draft takes the user's city and country and the preferred currency.
        _state.update {
            val updatedItems = if (d.editingItemId != null) {
                it.items.map { existing -> if (existing.id == item.id) item else existing }
            } else {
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

        // Called synchronously after the state update, so the caller already sees the item in
        // state.items.
        onPublished(item)
    }

    /**
     * Fairness / утилитарная оценка 45..100:
     * “вы платите (свои лоты + наличные) против ценности лота партнёра”.
     */
    fun computeFairnessScore(myTotalEur: Double, partnerValueEur: Double, cashDeltaEur: Double): Int {
        // Cash the user adds counts on their side of the trade.
        val net = myTotalEur + cashDeltaEur
        val flooredPartnerValue = maxOf(1.0, partnerValueEur)
        // Example: my lots 80 + cash 0 against a partner value of 100 gives 20/100 = 0.2, so the
        // score is 100 − 16 = 84. The divisor is at least 1 because flooredPartnerValue is.
        // A net far above or below flooredPartnerValue can push relAbs toward or past 1, which
        // the clamp lifts to 45.
        val relAbs = abs(net - flooredPartnerValue) / maxOf(net, flooredPartnerValue)
        // Example: my lots 120 against 100 gives 20/120 ≈ 0.167, so 100 − 13.3 rounds to 87. A net
        // of 0 gives relAbs 1, so 20, which is clamped to 45.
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
        // Wraps one target in a list so both entry points share the bundle logic.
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
        // Selection lives only in state. submitInterestMarkBundle clears it after sending.
        _state.update {
            val set = it.selectedTradeTargetIds.toMutableSet()
            if (itemId in set) set.remove(itemId) else set.add(itemId)
            it.copy(selectedTradeTargetIds = set)
        }
    }

    fun clearTradeTargets() {
        _state.update { it.copy(selectedTradeTargetIds = emptySet()) }
    }

    /**
     * Turning help back on clears the dismissed steps, so every bubble shows again. Turning it off
     * keeps the dismissed set.
     */
    fun toggleComicHelp() {
        _state.update { st ->
            val wasEnabled = st.helpBubblesEnabled
            val newEnabled = !wasEnabled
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

    /**
     * Creates one interest mark per target, one outgoing offer and one chat message, all in a
     * single state update. An empty target list does nothing.
     */
    fun submitInterestMarkBundle(
        targetItems: List<ItemCard>,
        mode: String,
        offeredItems: List<ItemCard>,
        cashDelta: String,
        comment: String,
        variants: List<OfferVariant>
    ) {
        // The first target decides the chat partner, the room title and the offer's counterpart.
        val primaryTarget = targetItems.firstOrNull() ?: return
        val st = _state.value
        val me = st.currentUser
        if (me == null) {
            showToast("Войдите в аккаунт для отправки предложения")
            return
        }

        // Header listing the selected lots, the user's comment and the alternative variants, trimmed as a whole
        val combinedComment = ((if (targetItems.size > 1) "Выбрано чужих товаров (${targetItems.size}): ${targetItems.joinToString(" + ") { it.title }}\n" else "") +
                comment.trim() +
                (if (variants.size > 1) {
                    "\n\nПредложены варианты на выбор:\n" + variants.mapIndexed { idx, v ->
                        val items = v.itemTitles.joinToString(" + ").ifBlank { "выбор из каталога" }
                        // A missing or unparseable cash amount counts as 0, which leaves out the
                        // cash part of that variant line.
                        val cashStr = if ((v.cashAmount.toDoubleOrNull() ?: 0.0) > 0.0) {
                            val dir = if (v.cashDir == "FROM_RECIPIENT") "с доплатой мне" else "с моей доплатой"
                            " ($dir ${v.cashAmount} ${v.currency})"
                        } else ""
                        "• Вариант ${idx + 1}: $items$cashStr"
                    }.joinToString("\n")
                } else "")).trim()

        // Every mark shares the same offered items, cash and comment. Ids come from nanoTime.
        val newMarks = targetItems.map { target ->
            InterestMark(
                id = "mark-${System.nanoTime()}",
                targetItem = target,
                mode = mode,
                offeredItems = offeredItems,
                cashDelta = if (cashDelta.toDoubleOrNull() != null && cashDelta.toDouble() > 0.0) {
                    // Cash counts only when it parses to a positive number, and it is tagged with
                    // the preferred currency; anything else gives null.
                    MoneyValue(amount = cashDelta, currency = st.preferredCurrency)
                } else {
                    null
                },
                comment = combinedComment,
                createdAt = "Только что"
            )
        }

        // A room is reused when one exists with the primary target's owner. Other targets' owners
        // are not checked.
        val existingRoom = st.rooms.find { it.partner.id == primaryTarget.owner.id }
        val roomId = existingRoom?.id ?: "room-${System.currentTimeMillis()}"

        // A blank combined comment falls back to a greeting naming the primary target. This text
        // also becomes the room's lastMessage and the offer's note.
        val introMsg = ChatMessage(
            id = "msg-${System.nanoTime()}",
            roomId = roomId,
            senderId = me.id,
            senderName = me.displayName,
            text = combinedComment.ifBlank { "Здравствуйте! Предлагаю обмен на «${primaryTarget.title}» 🤝" },
            createdAt = "Сейчас"
        )

        // A new room takes the first offered item as myItem. An existing room gets the message
        // appended and a new lastMessage.
        val updatedRoom = if (existingRoom == null) {
            ChatRoom(
                id = roomId,
                title = if (targetItems.size > 1) "Комбо-обмен (${targetItems.size} лотов)" else "Обмен: ${primaryTarget.title}",
                partner = primaryTarget.owner,
                lastMessage = introMsg.text,
                updatedAt = "Сейчас",
                myItem = offeredItems.firstOrNull(),
                partnerItem = primaryTarget,
                messages = listOf(introMsg)
            )
        } else {
            existingRoom.copy(
                lastMessage = introMsg.text,
                messages = existingRoom.messages + introMsg
            )
        }

        // fairnessScore is a fixed 95 here; computeFairnessScore is not called. newMarks.first()
        // always exists because targetItems is not empty.
        val newOffer = OfferItem(
            id = "off-${System.currentTimeMillis()}",
            direction = "OUTGOING",
            status = "PENDING",
            counterpart = primaryTarget.owner,
            myItems = offeredItems,
            theirItems = targetItems,
            cashDelta = newMarks.first().cashDelta,
            fairnessScore = 95,
            note = introMsg.text,
            roomId = roomId,
            createdAt = "Сейчас"
        )

        // filterNot removes the old copy of the room before prepending, so the room moves to the
        // front exactly once.
        _state.update { current ->
            current.copy(
                marks = newMarks + current.marks,
                offers = listOf(newOffer) + current.offers,
                rooms = listOf(updatedRoom) + current.rooms.filterNot { it.id == roomId },
                selectedTradeTargetIds = emptySet(),
                toastMessage = if (targetItems.size > 1) {
                    "Отправлено комбо-предложение за ${targetItems.size} лотов и открыт чат 💬"
                } else {
                    "Отклик отправлен и создан чат с ${primaryTarget.owner.displayName} 💬"
                }
            )
        }
    }

    /**
     * An unknown offerId leaves offers unchanged, but the toastMessage is still replaced.
     */
    fun updateOfferStatus(offerId: String, status: String) {
        // ACCEPTED and DECLINED get their own toasts; any other status gets a generic one.
        _state.update { current ->
            current.copy(
                offers = current.offers.map { if (it.id == offerId) it.copy(status = status) else it },
                toastMessage = if (status == "ACCEPTED") "Предложение принято! Согласуйте встречу в чате 🤝" else if (status == "DECLINED") "Предложение отклонено" else "Статус предложения обновлён"
            )
        }
    }

    /**
     * A message needs non-blank text or an attachment, plus a logged-in user, otherwise the call
     * returns with no change.
     */
    fun sendChatMessage(roomId: String, text: String, isVoice: Boolean = false, attachmentUrl: String? = null) {
        val clean = text.trim()
        if (clean.isEmpty() && attachmentUrl == null) return
        val me = _state.value.currentUser ?: return

        // Blank text with an attachment gets a placeholder text. translatedText is built locally
        // as the text with a fixed prefix.
        val msg = ChatMessage(
            id = "msg-${System.nanoTime()}",
            roomId = roomId,
            senderId = me.id,
            senderName = me.displayName,
            text = clean.ifBlank { "📷 Вложение отправлено" },
            translatedText = "[EN auto] ${clean.ifBlank { "Media attached" }}",
            attachmentUrl = attachmentUrl,
            attachmentKind = if (attachmentUrl != null) "image" else null,
            isVoiceTranscribed = isVoice,
            createdAt = "Сейчас"
        )

        // Sending resets the room's unread count to 0. An unknown roomId changes no room.
        _state.update { current ->
            current.copy(
                rooms = current.rooms.map { room ->
                    if (room.id == roomId) {
                        room.copy(
                            lastMessage = msg.text,
                            updatedAt = "Сейчас",
                            unreadCount = 0,
                            messages = room.messages + msg
                        )
                    } else room
                }
            )
        }
        // Runs after the state update, whatever roomId was. emitTyping with false clears the
        // typing indicator for the room.
        socketManager.joinRoom(roomId)
        socketManager.emitTyping(roomId, false)
    }

    fun updateExchangeTerms(
        roomId: String,
        location: String,
        meetAt: String,
        deliveryMethod: String,
        cashDelta: String
    ) {
        // Applies the new terms to the matching room only. The toast is set whether or not a room
        // matched.
        _state.update { current ->
            current.copy(
                rooms = current.rooms.map { room ->
                    if (room.id == roomId) {
                        // Every save bumps the version and sets myConfirmed, whatever its previous
                        // value.
                        room.copy(
                            terms = room.terms.copy(
                                version = room.terms.version + 1,
                                location = location,
                                meetAt = meetAt,
                                deliveryMethod = deliveryMethod,
                                cashDelta = cashDelta,
                                myConfirmed = true
                            )
                        )
                    } else room
                },
                toastMessage = "Условия сделки обновлены (версия увеличена) и подтверждены вами ✓"
            )
        }
    }

    /**
     * SENT sets mySent and IN_TRANSIT, RECEIVED sets myReceived and COMPLETED, and DISPUTE sets
     * DISPUTED. Any other step keeps the exchange status.
     */
    fun markExchangeStep(roomId: String, step: String, trackingNumber: String = "") {
        _state.update { currentState ->
            currentState.copy(
                rooms = currentState.rooms.map { room ->
                    if (room.id == roomId) {
                        // The tracking number is stored only for SENT with a non-blank value;
                        // otherwise the old one is kept.
                        val updatedTerms = room.terms.copy(
                            mySent = if (step == "SENT") true else room.terms.mySent,
                            myReceived = if (step == "RECEIVED") true else room.terms.myReceived,
                            trackingNumber = if (step == "SENT" && trackingNumber.isNotBlank()) trackingNumber else room.terms.trackingNumber,
                            exchangeStatus = when (step) {
                                "SENT" -> "IN_TRANSIT"
                                "RECEIVED" -> "COMPLETED"
                                "DISPUTE" -> "DISPUTED"
                                else -> room.terms.exchangeStatus
                            }
                        )
                        room.copy(terms = updatedTerms)
                    } else {
                        room
                    }
                },
                toastMessage = when (step) {
                    "SENT" -> "Отмечено как отправленное 📦"
                    "RECEIVED" -> "Обмен успешно завершён! Оцените участника ⭐"
                    else -> "Спор открыт — служба защиты SWAP Life подключена 🛡️"
                }
            )
        }
        // A system notification follows only a completed exchange.
        if (step == "RECEIVED") {
            postLocalNotification("Сделка завершена ⭐", "Оставьте отзыв по 6 критериям вашему партнёру по обмену.")
        }
    }

    /**
     * Applies a 20 percent discount for one fixed promo code, compared case-insensitively.
     * Example: a price of 10.00 with the code gives 8.0; an unparseable price counts as 0.
     */
    fun buyTariff(tariff: ServiceTariff, promoCode: String, paymentMethod: String) {
        val promo = promoCode.trim()
        val discountPercent = if (promo.equals("SWAP20", ignoreCase = true)) 20 else 0
        
        val baseAmount = tariff.priceAmount.toDoubleOrNull() ?: 0.0
        val finalAmount = baseAmount * (100 - discountPercent) / 100.0
        
        // Add item quota if applicable
        val currentUser = _state.value.currentUser
        // Extra item slots are added to the logged-in user in state only. Without a user, or
        // without extra slots, the user is left unchanged.
        if (currentUser != null && tariff.extraItemSlots > 0) {
            _state.update { state ->
                state.copy(
                    currentUser = currentUser.copy(
                        activeItemsLimit = currentUser.activeItemsLimit + tariff.extraItemSlots
                    )
                )
            }
        }
        
        postLocalNotification("Заказ оформлен (${paymentMethod})", "${tariff.name} на сумму ${SwapGeoAndCurrency.formatMoney(finalAmount, tariff.currency)} активирован!")
        // The discount suffix is empty when no code applied.
        showToast("Оплата через ${paymentMethod}: ${tariff.name} (${if (discountPercent > 0) "-20% SWAP20 ✓" else ""})")
    }

    /**
     * A blank message only prompts the user. Otherwise a confirmation toast is shown and nothing
     * else happens.
     */
    fun sendSupportMessage(topic: String, message: String) {
        if (message.isBlank()) {
            showToast("Опишите ваш вопрос")
            return
        }
        showToast("Обращение по теме «${topic}» отправлено в службу заботы SWAP Life ✓")
    }

    fun setAiDialogOpen(open: Boolean) {
        _state.update { it.copy(aiAssistantOpen = open) }
    }

    /**
     * aiMessages holds pairs of (is user, text). The prompt is appended at once, and the reply is
     * appended when it arrives.
     */
    fun askAi(prompt: String, contextTitle: String? = null) {
        val cleanPrompt = prompt.trim()
        if (cleanPrompt.isEmpty()) return
        
        _state.update { state ->
            state.copy(aiMessages = state.aiMessages + (true to cleanPrompt))
        }
        
        viewModelScope.launch {
            // With several prompts in flight, replies are appended in the order their requests
            // finish.
            val reply = api.askAiAssistant(cleanPrompt, contextTitle)
            _state.update { state ->
                state.copy(aiMessages = state.aiMessages + (false to reply))
            }
        }
    }

    // Helper to generate calendar meeting intent extras
    fun createCalendarIntent(room: ChatRoom): Intent {
        // 24*60*60*1000 is 86,400,000 ms, which fits in Int before it is added to the Long. The
        // end time below adds 3,600,000 ms.
        val startMillis = System.currentTimeMillis() + 24 * 60 * 60 * 1000 // Tomorrow
        // ACTION_INSERT on the Events URI opens the calendar's new-event screen with these fields
        // filled in.
        return Intent(Intent.ACTION_INSERT).apply {
            data = android.provider.CalendarContract.Events.CONTENT_URI
            putExtra(android.provider.CalendarContract.Events.TITLE, "SWAP Life Встреча: ${room.title}")
            putExtra(android.provider.CalendarContract.Events.EVENT_LOCATION, room.terms.location)
            putExtra(android.provider.CalendarContract.Events.DESCRIPTION, "Сделка с ${room.partner.displayName} через приложение SWAP Life. Проверка и передача.")
            putExtra(android.provider.CalendarContract.EXTRA_EVENT_BEGIN_TIME, startMillis)
            putExtra(android.provider.CalendarContract.EXTRA_EVENT_END_TIME, startMillis + 60 * 60 * 1000) // 1 hour
        }
    }

    // Create instant Android OS push system notifications
    fun postLocalNotification(title: String, body: String, type: String = "SYSTEM") {
        // The in-app notification list always gets the entry, even when the system notification is
        // then skipped.
        val ctx = getApplication<Application>()
        val newNotification = SwapNotification(
            id = "n-${System.currentTimeMillis()}",
            type = type,
            title = title,
            body = body,
            createdAt = "Сейчас"
        )
        _state.update { it.copy(notifications = listOf(newNotification) + it.notifications) }

        // From Android 13, posting needs the POST_NOTIFICATIONS runtime permission.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            val hasPermission = ContextCompat.checkSelfPermission(ctx, Manifest.permission.POST_NOTIFICATIONS) == PackageManager.PERMISSION_GRANTED
            if (!hasPermission) return // User hasn't allowed System Push Notifications
        }

        try {
            val intent = Intent(ctx, MainActivity::class.java).apply { flags = Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_SINGLE_TOP }
            // FLAG_IMMUTABLE is required for PendingIntents from Android 12. CLEAR_TOP with
            // SINGLE_TOP reuses an existing MainActivity instead of stacking a new one.
            val pendingIntent = PendingIntent.getActivity(ctx, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE)

            val builder = NotificationCompat.Builder(ctx, CHANNEL_ID)
                .setSmallIcon(android.R.drawable.ic_dialog_info)
                .setContentTitle(title)
                .setContentText(body)
                .setStyle(NotificationCompat.BigTextStyle().bigText(body))
                .setPriority(NotificationCompat.PRIORITY_HIGH)
                .setContentIntent(pendingIntent)
                .setAutoCancel(true)

            val manager = ctx.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
            // The id is the current millisecond modulo 100000, so 0 to 99999. Example: a time
            // ending in 1234567 gives 34567.
            manager.notify((System.currentTimeMillis() % 100000).toInt(), builder.build())
        } catch (_: Throwable) {}
    }

    /**
     * Runs on every ViewModel creation. Creating a channel whose id already exists only updates
     * its name and description.
     */
    private fun ensureNotificationChannel() {
        val ctx = getApplication<Application>()
        val channel = NotificationChannel(
            CHANNEL_ID,
            "Сделки, чаты и совпадения SWAP Life",
            NotificationManager.IMPORTANCE_HIGH
        ).apply {
            description = "Мгновенные оповещения об обменах, встречах и сообщениях"
            enableVibration(true)
        }
        val manager = ctx.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        manager.createNotificationChannel(channel)
    }

    /**
     * Called from init, login, loginWithOtp and backend registration. This body calls connect
     * directly and does no login check of its own.
     */
    private fun connectSocketIfAuthenticated() {
        socketManager.connect(
            onMessageReceived = ::handleIncomingMessage,
            onTypingChanged = ::handleTyping,
            onNotificationReceived = ::handleNotification
        )
    }

    // Socket callback: appends a partner message to its room, bumps the unread count
    // and raises a local notification.
    private fun handleIncomingMessage(
        roomId: String,
        senderName: String,
        text: String,
    ) {
        // senderId is the fixed value "partner", so these messages never match the current user's
        // id.
        val msg = ChatMessage(
            id = "sock-${System.nanoTime()}",
            roomId = roomId,
            senderId = "partner",
            senderName = senderName,
            text = text,
            createdAt = "Только что",
        )
        // An unknown roomId changes no room, but the notification below is still posted.
        _state.update { state ->
            state.copy(
                rooms = state.rooms.map { room ->
                    if (room.id != roomId) return@map room
                    room.copy(
                        lastMessage = text,
                        unreadCount = room.unreadCount + 1,
                        messages = room.messages + msg,
                    )
                },
            )
        }
        postLocalNotification("Сообщение от $senderName", text, "NEW_MESSAGE")
    }

    // Socket callback: marks or unmarks a room as having a typing partner.
    private fun handleTyping(roomId: String, active: Boolean) {
        // Adds or removes the room id, so the set holds exactly the rooms whose partner is typing.
        _state.update { state ->
            val ids = state.typingRoomIds
            state.copy(typingRoomIds = if (active) ids + roomId else ids - roomId)
        }
    }

    // Socket callback: forwards a server notification as a local one.
    private fun handleNotification(title: String, body: String, type: String) {
        postLocalNotification(title, body, type)
    }

    /**
     * viewModelScope is cancelled by the framework at this point. The socket is disconnected here
     * because it lives outside that scope.
     */
    override fun onCleared() {
        super.onCleared()
        socketManager.disconnect()
    }
}

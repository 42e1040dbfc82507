package com.drarivik.app.ui

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.google.gson.Gson
import com.drarivik.app.network.SwapApiClient
import com.drarivik.app.network.SwapPrefs
import com.drarivik.app.network.SwapSocketManager
import com.drarivik.app.theme.ThemeMode
import kotlinx.coroutines.launch
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update

class SwapViewModel(application: Application) : AndroidViewModel(application) {
  companion object {
    private const val CHANNEL_ID = "drarivik_deals_high_channel"
  }

  private val prefs = SwapPrefs(application)
  internal val api = SwapApiClient(prefs)
  private val socketManager = SwapSocketManager(prefs)
  /**
   * Declared before _state on purpose: its initializer calls loadSavedDraft(), which reads prefs
   * and gson, and Kotlin initializes properties in declaration order.
   */
  private val gson = Gson()

  // The app starts locked when biometric login is enabled.
  internal val _state = MutableStateFlow(
    SwapUiState(
      isBiometricLocked = prefs.biometricEnabled, biometricEnabled = prefs.biometricEnabled,
      themeMode = ThemeMode.entries.firstOrNull { it.name == prefs.themeModeName } ?: ThemeMode.LIGHT,
      locale = prefs.locale, countryCode = prefs.countryCode, preferredCurrency = prefs.preferredCurrency,
      apiBaseUrl = prefs.apiBaseUrl,
      recentSearches = prefs.recentSearches,
      itemDraft = loadSavedDraft(),
    )
  )
  val state = _state.asStateFlow()

  private fun saveDraft(draft: ItemDraftState) {
    prefs.draftItemJson = gson.toJson(draft)
  }
  private fun loadSavedDraft(): ItemDraftState {
    val savedJson = prefs.draftItemJson ?: return ItemDraftState()
    // Unparseable JSON, or JSON that parses to null, yields an empty draft instead of failing
    // startup.
    return try { gson.fromJson(savedJson, ItemDraftState::class.java) ?: ItemDraftState() } catch (_: Throwable) { ItemDraftState() }
  }

  /**
   * Must stay below _state: these calls read _state.value.
   */
  init {
    ensureNotificationChannel()
    refreshHolidayTheme()
    refreshSitePolicy()
    refreshCatalog()
    // The built-in strings are Russian, so no translations are fetched for "ru".
    if (prefs.locale != "ru") refreshUiTranslations(prefs.locale)
    connectSocketIfAuthenticated()
  }

  fun refreshSitePolicy() {
    viewModelScope.launch {
      val policy = api.fetchPublicSiteConfig()
      _state.update { it.copy(sitePolicy = policy) }
    }
  }

  fun clearToast() { _state.update { it.copy(networkToast = null) } }

  fun showToast(msg: String) {
    _state.update { it.copy(networkToast = msg) }
  }

  /**
   * Only clears the in-memory flag; a new ViewModel starts locked again while biometrics stay
   * enabled.
   */
  fun unlockBiometric() { _state.update { it.copy(isBiometricLocked = false) } }

  fun setBiometricEnabled(enabled: Boolean) {
    prefs.biometricEnabled = enabled
    _state.update {
      it.copy(
        biometricEnabled = enabled,
        networkToast = if (enabled) "Вход по отпечатку / Face ID включён" else "Биометрическая блокировка отключена",
      )
    }
  }

  /**
   * Stored by enum name; renaming an entry makes startup fall back to LIGHT.
   */
  fun setThemeMode(mode: ThemeMode) { prefs.themeModeName = mode.name; _state.update { it.copy(themeMode = mode) } }
  fun setLocale(code: String) {
    prefs.locale = code
    _state.update { it.copy(locale = code, networkToast = "Язык интерфейса и автоперевода: $code") }
    refreshUiTranslations(code)
  }

  fun refreshHolidayTheme() {
    // Read before launching, so the country is fixed at call time.
    val country = _state.value.countryCode
    viewModelScope.launch {
      val (themeStr, customTitle) = api.fetchHolidayTheme(country)
      _state.update { it.copy(holidayTheme = themeStr, customHolidayTitle = customTitle) }
      val currentLocale = _state.value.locale
      if (currentLocale != "ru" && themeStr != "NONE") {
        refreshUiTranslations(currentLocale)
      }
    }
  }

}

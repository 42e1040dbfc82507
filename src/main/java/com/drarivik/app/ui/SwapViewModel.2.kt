package com.drarivik.app.ui

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.drarivik.app.model.SavedSearch
import com.drarivik.app.model.SwapGeoAndCurrency
import com.drarivik.app.network.SwapApiClient
import com.drarivik.app.network.SwapPrefs
import com.drarivik.app.theme.holidayVisualStyleFor
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

class SwapViewModel(application: Application) : AndroidViewModel(application) {
    private val prefs = SwapPrefs(application)
    private val api = SwapApiClient(prefs)

    /**
     * Initial state is rebuilt from persisted prefs on each creation, except dailyGoalProgress,
     * which always restarts at 0.
     */
    private val _state = MutableStateFlow(
        SwapUiState(
            darkTheme = prefs.isDarkTheme(),
            apiBaseUrl = prefs.getApiBaseUrl().ifBlank { com.drarivik.app.BuildConfig.API_BASE_URL },
            demoFallback = prefs.isDemoFallback(),
            uiLanguage = prefs.getUiLanguage(),
            recentSearches = prefs.getRecentSearches(),
            hiddenListingIds = prefs.getHiddenListingIds(),
            countryCode = prefs.getCountryCode(),
            preferredCurrency = prefs.getPreferredCurrency(),
            filters = SearchFilters(country = prefs.getCountryCode()),
            listingExposures = prefs.getListingExposures(),
            listingReactions = prefs.getListingReactions(),
            listingShares = prefs.getListingShares(),
            listingHistoryViews = prefs.getListingHistoryViews(),
            qualifiedImpressions = prefs.getQualifiedImpressions(),
            listingDwells = prefs.getListingDwells(),
            searchClicks = prefs.getSearchClicks(),
            favoriteSaves = prefs.getFavoriteSaves(),
            promotionSeen = prefs.getPromotionSeen(),
            promotionConverted = prefs.getPromotionConverted(),
            offerSeen = prefs.getOfferSeen(),
            speedMatchAttempts = prefs.getSpeedMatchAttempts(),
            speedMatchSuccess = prefs.getSpeedMatchSuccess(),
            fraudUserSignals = prefs.getFraudUserSignals(),
            demandClicks = prefs.getDemandClicks(),
            survivalSignalsSynced = prefs.getSurvivalSignalsSynced(),
            dailyGoal = prefs.getDailyGoal(),
            dailyGoalDate = prefs.getDailyGoalDate(),
            dailyGoalProgress = 0,
        )
    )
    val state: StateFlow<SwapUiState> = _state

    fun refreshUiTranslations(targetLang: String) {
        // Russian is the source language of the built-in texts, so nothing needs translating.
        if (targetLang.isBlank() || targetLang.equals("ru", ignoreCase = true)) {
            // Also drops translations fetched earlier for another language.
            _state.update { it.copy(uiTranslations = emptyMap()) }
            return
        }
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
            // Holiday texts are included only when holidayVisualStyleFor returns a style for the
            // current preset and custom title.
            val tn = _state.value.holidayPreset
            val ct = _state.value.holidayCustomTitle
            holidayVisualStyleFor(tn, ct)?.let { vs ->
                texts["holiday_badge"] = vs.badgeText
                texts["holiday_sub"] = vs.subtitleText
            }
            // Only the first 12 listings get translated titles, keyed by card id.
            _state.value.items.take(12).forEach { card ->
                texts["item_title_${card.id}"] = card.title
            }
            val translated = api.translateDynamic(targetLang, texts.toMap())
            // An empty result keeps the previous translations instead of wiping them.
            if (translated.isNotEmpty()) {
                // Merged, so keys returned now override same keys from earlier calls.
                _state.update { it.copy(uiTranslations = it.uiTranslations + translated) }
            }
        }
    }

    fun setCountry(code: String) {
        prefs.setCountryCode(code)
        // For an unknown code the current preferred currency is kept, and the message shows the
        // raw code.
        val country = SwapGeoAndCurrency.countries.firstOrNull { it.code == code }
        val currency = country?.defaultCurrency ?: _state.value.preferredCurrency
        prefs.setPreferredCurrency(currency)
        _state.update {
            it.copy(
                countryCode = code,
                preferredCurrency = currency,
                sellerMessage = "Регион: ${country?.nameRu ?: code} ($currency)",
            )
        }
        // State must hold the new country before both refreshes run.
        refreshHolidayTheme()
        refreshCatalog()
    }

    fun setPreferredCurrency(currency: String) {
        prefs.setPreferredCurrency(currency)
        _state.update { it.copy(preferredCurrency = currency) }
    }

    fun setApiBaseUrl(url: String) {
        prefs.setApiBaseUrl(url)
        _state.update {
            it.copy(
                apiBaseUrl = prefs.getApiBaseUrl(),
                sellerMessage = "Сервер API обновлён",
            )
        }
        refreshCatalog()
    }

    /**
     * Only changes state; nothing is fetched until runSearch.
     */
    fun updateFilters(transform: SearchFilters.() -> SearchFilters) {
        _state.update { it.copy(filters = it.filters.transform()) }
    }

    fun runSearch(queryOverride: String? = null) {
        val f = _state.value.filters
        val q = queryOverride ?: f.query
        val effectiveQuery = q.trim()
        // A blank query leaves history and filters untouched but still refreshes the catalog.
        if (effectiveQuery.isNotEmpty()) {
            // Newest first, and distinct keeps the first copy, so a repeated query moves to the
            // front: searching "b" over ["a","b"] gives ["b","a"]. The list is capped at 8.
            val updatedRecent = (listOf(effectiveQuery) + prefs.getRecentSearches())
                .distinct()
                .take(8)
            prefs.setRecentSearches(updatedRecent)
            _state.update {
                it.copy(
                    recentSearches = updatedRecent,
                    filters = f.copy(query = effectiveQuery),
                )
            }
        }
        refreshCatalog()
    }

    fun saveCurrentSearch(name: String) {
        val f = _state.value.filters
        val saved = SavedSearch(
            id = "ss-${System.currentTimeMillis()}",
            name = name.ifBlank { f.query.ifBlank { "Подборка SWAP Life" } },
            query = f.query,
            categorySlug = f.categorySlug,
            country = f.country,
            notify = true,
        )
        _state.update {
            it.copy(
                savedSearches = listOf(saved) + it.savedSearches,
                sellerMessage = "Поиск сохранён в избранные подборки",
            )
        }
    }

}

/*
 * Holds one immutable snapshot of what the screens display and edit: the signed-in user and lock
 * flags, theme and region settings, the item catalog with id sets for favorites, comparison and
 * trade targets, search filters and history, notifications, offers, chat rooms, staged media and
 * the item draft. Every property has a default, so SwapUiState() by itself is a complete starting
 * state. As a data class it is changed through copy(), which builds a new snapshot and leaves the
 * previous one unchanged. Translated label text is looked up through tr.
 */
package com.drarivik.app.ui

import com.drarivik.app.model.AuthUser
import com.drarivik.app.model.ChatRoom
import com.drarivik.app.model.InterestMark
import com.drarivik.app.model.ItemCard
import com.drarivik.app.model.OfferItem
import com.drarivik.app.model.OpportunityItem
import com.drarivik.app.model.SavedSearch
import com.drarivik.app.model.SwapNotification
import com.drarivik.app.network.PublicSitePolicy
import com.drarivik.app.theme.ThemeMode

/**
 * Selections such as favoriteIds, compareIds, typingRoomIds and blockedUserIds are Sets, so adding
 * the same id twice keeps a single entry. notifPrefs maps a category key to per-channel switches;
 * by default seven categories each carry push, email and telegram flags. tr returns the
 * translation only when it is present and not blank, otherwise the fallback: with uiTranslations =
 * mapOf("save" to " "), tr("save", "Save") gives "Save" because a whitespace-only value counts as
 * blank, and a missing key gives the same result.
 */
data class SwapUiState(
    val currentUser: AuthUser? = null,
    val biometricLocked: Boolean = false,
    val biometricEnabled: Boolean = false,
    val themeMode: ThemeMode = ThemeMode.LIGHT,
    val locale: String = "ru",
    val countryCode: String = "KZ",
    val preferredCurrency: String = "EUR",
    val apiBaseUrl: String = "",
    val serverOnline: Boolean = false,
    val items: List<ItemCard> = emptyList(),
    val favoriteIds: Set<String> = emptySet(),
    val compareIds: Set<String> = emptySet(),
    val selectedTradeTargetIds: Set<String> = emptySet(),
    val helpBubblesEnabled: Boolean = false,
    val dismissedHelpSteps: Set<String> = emptySet(),
    val filters: SearchFilters = SearchFilters(),
    val isSearching: Boolean = false,
    val recentSearches: List<String> = emptyList(),
    val savedSearches: List<SavedSearch> = emptyList(),
    val notifications: List<SwapNotification> = emptyList(),
    val marks: List<InterestMark> = emptyList(),
    val opportunities: List<OpportunityItem> = emptyList(),
    val offers: List<OfferItem> = emptyList(),
    val rooms: List<ChatRoom> = emptyList(),
    val typingRoomIds: Set<String> = emptySet(),
    val blockedUserIds: Set<String> = emptySet(),
    val userAbout: String = "Люблю технику, качественный инструмент и осознанный обмен на SWAP Life.",
    val notifPrefs: Map<String, Map<String, Boolean>> = mapOf(
        "OPPORTUNITY" to mapOf("push" to true, "email" to true, "telegram" to true),
        "OFFER" to mapOf("push" to true, "email" to true, "telegram" to false),
        "MESSAGE" to mapOf("push" to true, "email" to false, "telegram" to true),
        "EXCHANGE_STATUS" to mapOf("push" to true, "email" to true, "telegram" to true),
        "MEETING" to mapOf("push" to true, "email" to false, "telegram" to true),
        "SAVED_SEARCH" to mapOf("push" to true, "email" to false, "telegram" to false),
        "MODERATION" to mapOf("push" to true, "email" to true, "telegram" to false),
    ),
    val sessions: List<String> = listOf(
        "Текущий Android-телефон · Активна сейчас",
        "SWAP Life Web (Chrome Desktop) · Сегодня 18:10",
    ),
    val billingTargetItemId: String? = null,
    val stagedPhotos: List<StagedPhoto> = emptyList(),
    val stagedVideoName: String? = null,
    val stagedVideoDurationSec: Double? = null,
    val draft: ItemDraftState = ItemDraftState(),
    // Снимок draft ДО последнего применения ИИ — для отмены (Undo).
    val aiUndoSnapshot: ItemDraftState? = null,
    val aiUndoSourceLabel: String? = null,
    val aiAssistantOpen: Boolean = false,
    val aiMessages: List<Pair<Boolean, String>> = listOf(
        false to "Привет! Я SWAP Life ИИ-помощник. Помогу оценить вещь, сравнить с рынком в Google, красиво оформить описание или подобрать безопасную цепочку обмена!",
    ),
    val holidayPreset: String = "NONE",
    val holidayCustomTitle: String? = null,
    val sitePolicy: PublicSitePolicy = PublicSitePolicy(),
    val uiTranslations: Map<String, String> = emptyMap(),
    val toastMessage: String? = null,
) {
    // Перевод по ключу; при отсутствии или пустом значении возвращается fallback.
    fun tr(key: String, fallback: String): String = uiTranslations[key]?.takeIf { it.isNotBlank() } ?: fallback
}

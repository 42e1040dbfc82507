package com.drarivik.app.data

import com.drarivik.app.model.ChatMessage
import com.drarivik.app.model.ChatRoom
import com.drarivik.app.model.ExchangeTerms
import com.drarivik.app.model.ItemCard
import com.drarivik.app.model.SwapNotification

// Demo data for the catalog: demo chat rooms and notifications, plus two nested
// data holders for catalog autofill and photo analysis results. The demo item
// list is assigned elsewhere in the class.
class CatalogSeed {
    companion object {
        /**
         * Reading this before it has been assigned throws UninitializedPropertyAccessException.
         * demoRooms() reads indexes 1, 2, 4 and 5, so the list needs at least six items.
         */
        private lateinit var demoItems: List<ItemCard>
    }

    /**
     * Builds a new list on each call. Room-1's preview time "12:18" matches the timestamp of its
     * last message.
     */
    fun demoRooms(): List<ChatRoom> {
        return listOf(
            ChatRoom(
                "room-1",
                "Обмен: Перфоратор Bosch ⇄ Керамогранит Marazzi",
                demoItems[1].owner,
                "Договорились, буду в 18:30 у Safe Hub Мега Парк!",
                "12:18",
                2,
                demoItems[5],
                demoItems[1],
                ExchangeTerms(2, "Safe Hub: Мега Парк Алматы, вход А", "Сегодня, 18:30", "MEETUP", "0 EUR", true, false, status = "NEGOTIATING"),
                listOf(
                    ChatMessage("msg-1", "room-1", "u-timur", "Тимур Б.", "Здравствуйте! Перфоратор полностью исправен? Режим удара работает?", "Hello! Is the rotary hammer fully functional?", isRead = true, timestamp = "11:45"),
                    ChatMessage("msg-2", "room-1", "demo-user-1", "Алихан", "Да, конечно! Можете проверить прямо на месте от розетки Safe Hub 👍", "Yes, of course! You can test it on the spot 👍", isRead = true, timestamp = "11:50"),
                    ChatMessage("msg-3", "room-1", "u-timur", "Тимур Б.", "Договорились, буду в 18:30 у Safe Hub Мега Парк! 🤝", "Agreed, I'll be at Safe Hub Mega Park at 18:30! 🤝", isRead = false, timestamp = "12:18"),
                ),
            ),
            ChatRoom(
                "room-2",
                "Международный чат: Услуга электрика (DE ⇄ KZ)",
                demoItems[2].owner,
                "Hallo! Ich kann den Schaltplan vorab per Video prüfen.",
                "Вчера",
                0,
                demoItems[4],
                demoItems[2],
                ExchangeTerms(1, "Онлайн-консультация + доставка DHL/Почта", "По согласованию", "POST", "20 EUR", status = "NEGOTIATING"),
                listOf(
                    ChatMessage("msg-4", "room-2", "u-lukas", "Lukas Weber", "Hallo! Ich kann den Schaltplan vorab per Video prüfen.", "Привет! Могу предварительно проверить электросхему по видеосвязи.", isRead = true, timestamp = "Вчера, 20:10"),
                ),
            ),
        )
    }

    /**
     * The n2 body repeats the preview text of room-1, so the notification and the chat list show
     * the same wording.
     */
    fun demoNotifications(): List<SwapNotification> {
        return listOf(SwapNotification("n1", "MATCH", "Новое точное совпадение (93%)", "Тимур Б. хочет обменять ваш перфоратор Bosch на керамогранит Marazzi.", null, null, "15 мин назад"), SwapNotification("n2", "CHAT", "Новое сообщение от Тимура Б.", "Договорились, буду в 18:30 у Safe Hub Мега Парк!", null, null, "35 мин назад"), SwapNotification("n3", "MODERATION", "Услуга прошла проверку", "Ваш профиль готов к публикации услуг и бартеру.", null, "2026-11-17T08:00:00Z", "Вчера"))
    }

    /**
     * Only recognized and photoLabel are required. Any other field left out falls back to these
     * defaults, such as category "cat-phones-smart" and price "100", stored as a string rather
     * than a number.
     */
    data class PhotoAiAnalysisResult(
        val recognized: Boolean,
        val photoLabel: String,
        val suggestedTitle: String = "",
        val brandModel: String = "",
        val categoryId: String = "cat-phones-smart",
        val estimatedPrice: String = "100",
        val storageGb: String = "",
        val storageOptions: List<String> = emptyList(),
        val badges: List<String> = emptyList(),
        val description: String = "",
        val desiredSummary: String = "Жду предложения",
        val message: String = "",
    )

    /**
     * Unlike PhotoAiAnalysisResult, this has no defaults, so every field must be supplied.
     */
    data class ModelAutofillSuggestion(
        val brandModel: String,
        val categoryId: String,
        val estimatedPrice: String,
        val badges: List<String>,
        val description: String,
        val desiredSummary: String,
    )
}

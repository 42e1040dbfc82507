package com.drarivik.app.ui

import android.Manifest
import android.app.Application
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Build
import androidx.core.app.NotificationCompat
import androidx.core.content.ContextCompat
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.drarivik.app.MainActivity
import com.drarivik.app.model.ChatMessage
import com.drarivik.app.model.ChatRoom
import com.drarivik.app.model.ServiceTariff
import com.drarivik.app.model.SwapGeoAndCurrency
import com.drarivik.app.model.SwapNotification
import com.drarivik.app.network.SwapApiClient
import com.drarivik.app.network.SwapSocketManager
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

class SwapViewModel(application: Application) : AndroidViewModel(application) {

    fun markExchangeStep(roomId: String, step: String, trackingNumber: String = "") {
        _state.update { currentState ->
            currentState.copy(
                rooms = currentState.rooms.map { room ->
                    if (room.id == roomId) {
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
        if (step == "RECEIVED") {
            postLocalNotification("Сделка завершена ⭐", "Оставьте отзыв по 6 критериям вашему партнёру по обмену.")
        }
    }

    fun buyTariff(tariff: ServiceTariff, promoCode: String, paymentMethod: String) {
        val promo = promoCode.trim()
        val discountPercent = if (promo.equals("SWAP20", ignoreCase = true)) 20 else 0
        
        val baseAmount = tariff.priceAmount.toDoubleOrNull() ?: 0.0
        val finalAmount = baseAmount * (100 - discountPercent) / 100.0
        
        // Add item quota if applicable
        val currentUser = _state.value.currentUser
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
        showToast("Оплата через ${paymentMethod}: ${tariff.name} (${if (discountPercent > 0) "-20% SWAP20 ✓" else ""})")
    }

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

    fun askAi(prompt: String, contextTitle: String? = null) {
        val cleanPrompt = prompt.trim()
        if (cleanPrompt.isEmpty()) return
        
        _state.update { state ->
            state.copy(aiMessages = state.aiMessages + (true to cleanPrompt))
        }
        
        viewModelScope.launch {
            val reply = api.askAiAssistant(cleanPrompt, contextTitle)
            _state.update { state ->
                state.copy(aiMessages = state.aiMessages + (false to reply))
            }
        }
    }

    // Helper to generate calendar meeting intent extras
    fun createCalendarIntent(room: ChatRoom): Intent {
        val startMillis = System.currentTimeMillis() + 24 * 60 * 60 * 1000 // Tomorrow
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
        val ctx = getApplication<Application>()
        val newNotification = SwapNotification(
            id = "n-${System.currentTimeMillis()}",
            type = type,
            title = title,
            body = body,
            createdAt = "Сейчас"
        )
        _state.update { it.copy(notifications = listOf(newNotification) + it.notifications) }

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            val hasPermission = ContextCompat.checkSelfPermission(ctx, Manifest.permission.POST_NOTIFICATIONS) == PackageManager.PERMISSION_GRANTED
            if (!hasPermission) return // User hasn't allowed System Push Notifications
        }

        try {
            val intent = Intent(ctx, MainActivity::class.java).apply { flags = Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_SINGLE_TOP }
            val pendingIntent = PendingIntent.getActivity(ctx, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE)

            val builder = NotificationCompat.Builder(ctx, "drarivik_deals_high_channel")
                .setSmallIcon(android.R.drawable.ic_dialog_info)
                .setContentTitle(title)
                .setContentText(body)
                .setStyle(NotificationCompat.BigTextStyle().bigText(body))
                .setPriority(NotificationCompat.PRIORITY_HIGH)
                .setContentIntent(pendingIntent)
                .setAutoCancel(true)

            val manager = ctx.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
            manager.notify((System.currentTimeMillis() % 100000).toInt(), builder.build())
        } catch (_: Throwable) {}
    }

    private fun ensureNotificationChannel() {
        val ctx = getApplication<Application>()
        val channel = NotificationChannel(
            "drarivik_deals_high_channel",
            "Сделки, чаты и совпадения SWAP Life",
            NotificationManager.IMPORTANCE_HIGH
        ).apply {
            description = "Мгновенные оповещения об обменах, встречах и сообщениях"
            enableVibration(true)
        }
        val manager = ctx.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        manager.createNotificationChannel(channel)
    }

    private fun connectSocketIfAuthenticated() {
        socketManager.connect(
            onMessageReceived = ::handleIncomingMessage,
            onTypingChanged = ::handleTyping,
            onNotificationReceived = ::handleNotification
        )
    }

}

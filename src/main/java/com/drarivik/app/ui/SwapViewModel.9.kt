package com.drarivik.app.ui

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import com.drarivik.app.model.ChatMessage
import com.drarivik.app.model.ChatRoom
import com.drarivik.app.model.InterestMark
import com.drarivik.app.model.ItemCard
import com.drarivik.app.model.MoneyValue
import com.drarivik.app.model.OfferItem
import com.drarivik.app.model.OfferVariant
import com.drarivik.app.network.SwapSocketManager
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.update

class SwapViewModel(application: Application) : AndroidViewModel(application) {

    fun submitInterestMarkBundle(
        targetItems: List<ItemCard>,
        mode: String,
        offeredItems: List<ItemCard>,
        cashDelta: String,
        comment: String,
        variants: List<OfferVariant>
    ) {
        // Only the first target decides the chat partner, the room and the offer partner, even
        // when later targets belong to other owners. An empty target list returns without any
        // toast.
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
                        // Variant cash is shown only when it parses above zero. For example,
                        // amount "500" with FROM_RECIPIENT renders " (с доплатой мне 500
                        // <currency>)".
                        val cashStr = if ((v.cashAmount.toDoubleOrNull() ?: 0.0) > 0.0) {
                            // Any cashDir other than FROM_RECIPIENT reads as the user paying.
                            val dir = if (v.cashDir == "FROM_RECIPIENT") "с доплатой мне" else "с моей доплатой"
                            " ($dir ${v.cashAmount} ${v.currency})"
                        } else ""
                        "• Вариант ${idx + 1}: $items$cashStr"
                    }.joinToString("\n")
                } else "")).trim()

        // Each target gets its own mark, and all of them share the same offered items, cash delta
        // and combined comment.
        val newMarks = targetItems.map { target ->
            val mark = InterestMark(
                id = "mark-${System.nanoTime()}",
                targetItem = target,
                mode = mode,
                offeredItems = offeredItems,
                cashDelta = if (cashDelta.toDoubleOrNull() != null && cashDelta.toDouble() > 0.0) {
                    // Cash is kept only if it parses to a positive number. For example, "0", "-5"
                    // and "abc" all give null.
                    MoneyValue(amount = cashDelta, currency = st.preferredCurrency)
                } else {
                    null
                },
                comment = combinedComment,
                createdAt = "Только что"
            )
            mark
        }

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
            // A reused room keeps its title, partner and items, and only the message is added.
            existingRoom.copy(
                lastMessage = introMsg.text,
                messages = existingRoom.messages + introMsg
            )
        }

        val allNewOffers = OfferItem(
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

        // New marks and offers go to the front. The filterNot drops the room's old copy so a
        // reused room appears once, at the top. The selection is cleared after sending.
        _state.update { current ->
            current.copy(
                marks = newMarks + current.marks,
                offers = listOf(allNewOffers) + current.offers,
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
        _state.update { current ->
            current.copy(
                offers = current.offers.map { if (it.id == offerId) it.copy(status = status) else it },
                toastMessage = if (status == "ACCEPTED") "Предложение принято! Согласуйте встречу в чате 🤝" else if (status == "DECLINED") "Предложение отклонено" else "Статус предложения обновлён"
            )
        }
    }

    fun sendChatMessage(roomId: String, text: String, isVoice: Boolean = false, attachmentUrl: String? = null) {
        val clean = text.trim()
        // An attachment alone is enough to send. Blank text without one is ignored.
        if (clean.isEmpty() && attachmentUrl == null) return
        // Without a signed-in user, the message is dropped with no feedback.
        val me = _state.value.currentUser ?: return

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

        _state.update { current ->
            current.copy(
                rooms = current.rooms.map { room ->
                    if (room.id == roomId) {
                        // Sending marks the room as read.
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
        // The typing indicator is cleared even if no room matched roomId.
        socketManager.emitTyping(roomId, false)
    }

    fun updateExchangeTerms(
        roomId: String,
        location: String,
        meetAt: String,
        deliveryMethod: String,
        cashDelta: String
    ) {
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

}

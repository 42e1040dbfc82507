package com.drarivik.app.ui

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import com.drarivik.app.model.ChatMessage
import com.drarivik.app.model.ChatRoom
import com.drarivik.app.network.SwapSocketManager
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update

class SwapViewModel(
    application: Application,
) : AndroidViewModel(application) {

    // Socket callback: appends a partner message to its room, bumps the unread count
    // and raises a local notification.
    private fun handleIncomingMessage(
        roomId: String,
        senderName: String,
        text: String,
    ) {
        // The nanoTime-based id only separates socket messages from each other; the sender is
        // always recorded as "partner", never a real person id.
        val msg = ChatMessage(
            id = "sock-${System.nanoTime()}",
            roomId = roomId,
            senderId = "partner",
            senderName = senderName,
            text = text,
            createdAt = "Только что",
        )
        // The update may rerun its lambda under contention, so it must stay pure. A roomId
        // matching no room leaves every room unchanged and the message is dropped, yet the
        // notification below still fires.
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
        _state.update { state ->
            val ids = state.typingRoomIds
            state.copy(typingRoomIds = if (active) ids + roomId else ids - roomId)
        }
    }

    // Socket callback: forwards a server notification as a local one.
    private fun handleNotification(title: String, body: String, type: String) {
        postLocalNotification(title, body, type)
    }

    override fun onCleared() {
        super.onCleared()
        // Disconnect here so the socket does not outlive the ViewModel and keep delivering
        // callbacks.
        socketManager.disconnect()
    }
}

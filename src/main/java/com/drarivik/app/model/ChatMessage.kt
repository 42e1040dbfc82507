/*
 * Immutable message record; translation, attachment and attachment-kind fields default to null,
 * while transcription and read flags start false.
 */
package com.drarivik.app.model

data class ChatMessage(
    val id: String,
    val roomId: String,
    val senderId: String,
    val senderName: String,
    val text: String,
    val translatedText: String? = null,
    val attachmentUrl: String? = null,
    val attachmentKind: String? = null,
    val isVoiceTranscribed: Boolean = false,
    val readByOther: Boolean = false,
    val createdAt: String
)

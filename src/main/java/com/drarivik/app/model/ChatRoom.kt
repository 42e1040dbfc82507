/*
 * Bundles a conversation's partner, latest message, unread count, two optional item cards, terms
 * and messages; unread starts at zero, message list empty.
 */
package com.drarivik.app.model

data class ChatRoom(
    val id: String,
    val title: String,
    val partner: OwnerSummary,
    val lastMessage: String,
    val updatedAt: String,
    val unreadCount: Int = 0,
    val myItem: ItemCard? = null,
    val partnerItem: ItemCard? = null,
    val terms: ExchangeTerms = ExchangeTerms(),
    val messages: List<ChatMessage> = emptyList()
)

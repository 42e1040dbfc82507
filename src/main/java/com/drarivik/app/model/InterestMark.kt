/*
 * Records interest in a target item: mode, optional offered items, cash delta, comment and status,
 * which defaults to PENDING.
 */
package com.drarivik.app.model

data class InterestMark(
    val id: String,
    val targetItem: ItemCard,
    val mode: String,
    val offeredItems: List<ItemCard> = emptyList(),
    val cashDelta: MoneyValue? = null,
    val comment: String = "",
    val status: String = "PENDING",
    val createdAt: String
)

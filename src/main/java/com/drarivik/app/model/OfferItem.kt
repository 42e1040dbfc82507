/*
 * Represents one offer with a counterpart: the items on each side, an optional cash difference, a
 * fairness score defaulting to 92, a note and an optional room id.
 */
package com.drarivik.app.model

data class OfferItem(
    val id: String,
    val direction: String,
    val status: String,
    val counterpart: OwnerSummary,
    val myItems: List<ItemCard>,
    val theirItems: List<ItemCard>,
    val cashDelta: MoneyValue? = null,
    val fairnessScore: Int = 92,
    val note: String = "",
    val roomId: String? = null,
    val createdAt: String,
)

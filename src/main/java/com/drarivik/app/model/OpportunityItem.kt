/*
 * Immutable pairing of two ItemCard values, tagged by a kind string.
 */
package com.drarivik.app.model

/**
 * When omitted, the score defaults to 94, the distance to 4.2, the summary to empty and the chain
 * steps to none.
 */
data class OpportunityItem(
    val id: String,
    val kind: String,
    val myItem: ItemCard,
    val partnerItem: ItemCard,
    val fairnessScore: Int = 94,
    val distanceKm: Double = 4.2,
    val summary: String = "",
    val chainSteps: List<String> = emptyList(),
)

package com.drarivik.app.model

/**
 * Tier defaults to null; price stays text alongside its currency.
 */
data class ServiceTariff(
    val id: String,
    val code: String,
    val name: String,
    val description: String,
    /** Price as a string, in the given currency. */
    val priceAmount: String,
    val currency: String,
    val durationDays: Int,
    val extraItemSlots: Int,
    val tier: String? = null
)

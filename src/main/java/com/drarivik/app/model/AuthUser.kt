/*
 * Immutable profile of a signed-in user, where only id and displayName are required and every
 * other field falls back to a fixed default.
 */
package com.drarivik.app.model

/**
 * Omitted arguments take those defaults, so AuthUser("1", "A") has ratingAvg 4.9, ratingCount 12,
 * a null email and isDemo false.
 */
data class AuthUser(
    val id: String,
    val displayName: String,
    val phone: String = "",
    val email: String? = null,
    val avatarUrl: String? = null,
    val city: String = "Almaty",
    val country: String = "KZ",
    val locale: String = "ru",
    val chatLang: String = "ru",
    val preferredCurrency: String = "EUR",
    val ratingAvg: Double = 4.9,
    val ratingCount: Int = 12,
    val completedExchanges: Int = 9,
    val activeItemsLimit: Int = 30,
    val referralCode: String = "SWAP-KZ24",
    val bonusTopDays: Int = 3,
    val phoneVerified: Boolean = true,
    val identityVerified: Boolean = false,
    val isDemo: Boolean = false,
)

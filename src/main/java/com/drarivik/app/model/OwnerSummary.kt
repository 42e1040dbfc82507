/*
 * Immutable profile summary of an owner, in which only id and displayName are required.
 */
package com.drarivik.app.model

/**
 * When omitted, the rating defaults to 5.0 from zero ratings, the phone counts as verified and the
 * identity as unverified.
 */
data class OwnerSummary(
    val id: String,
    val displayName: String,
    val avatarUrl: String? = null,
    val city: String? = null,
    val country: String? = null,
    val ratingAvg: Double = 5.0,
    val ratingCount: Int = 0,
    val completedExchanges: Int = 0,
    val phoneVerified: Boolean = true,
    val identityVerified: Boolean = false,
    val about: String? = null,
    val memberSince: String? = null,
)

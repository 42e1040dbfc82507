/*
 * Carries the outcome of a web product lookup, always with a search URL.
 */
package com.drarivik.app.network

data class WebLookupResult(
    val found: Boolean,
    val provider: String,
    val title: String?,
    val brand: String?,
    val model: String?,
    val summary: String,
    val specs: List<String>,
    val approxPriceRange: String?,
    val googleSearchUrl: String
)

/*
 * Groups search criteria into one immutable value; each field has a default, so changing one
 * filter means calling copy() with that field replaced.
 */
package com.drarivik.app.ui

import com.drarivik.app.model.ItemCondition

data class SearchFilters(
    val query: String = "",
    val categorySlug: String? = null,
    val country: String = "WORLD",
    val exchangeMode: String? = null,
    val condition: ItemCondition? = null,
    val minPrice: String = "",
    val maxPrice: String = "",
    val sort: String = "newest",
    val nearbyOnly: Boolean = false,
    val mapView: Boolean = false
)

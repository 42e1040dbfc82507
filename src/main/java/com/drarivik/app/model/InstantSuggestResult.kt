/*
 * Carries instant-search results: an optional corrected query plus matching categories and items.
 */
package com.drarivik.app.model

data class InstantSuggestResult(
    val correctedQuery: String?,
    val categories: List<CategoryNode>,
    val items: List<ItemCard>
)

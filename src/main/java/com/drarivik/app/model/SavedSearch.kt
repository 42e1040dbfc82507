/*
 * Immutable stored query with optional category and country filters.
 */
package com.drarivik.app.model

/**
 * The notify flag stays true unless it is set to false.
 */
data class SavedSearch(
    val id: String,
    val name: String,
    val queryText: String,
    val categorySlug: String? = null,
    val country: String? = null,
    val notify: Boolean = true,
)

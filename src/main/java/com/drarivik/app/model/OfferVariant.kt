/*
 * Immutable offer holding item ids, item titles and a cash part as strings.
 */
package com.drarivik.app.model

data class OfferVariant(
    val id: String,
    val itemIds: List<String>,
    val itemTitles: List<String>,
    val cashDir: String,
    val cashAmount: String,
    val currency: String,
    val comment: String = "",
)

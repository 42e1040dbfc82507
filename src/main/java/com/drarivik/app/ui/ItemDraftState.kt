/*
 * Holds every field of an item listing draft as one immutable value; because it is a data class, a
 * change is made through copy() with the altered fields, and two drafts are equal only when all
 * their fields match.
 */
package com.drarivik.app.ui

import com.drarivik.app.model.ExchangeMode
import com.drarivik.app.model.ItemCondition

/**
 * Every field has a default, so ItemDraftState() with no arguments yields a complete prefilled
 * draft; priceAmount is kept as a String, so turning it into a number is left to whoever reads the
 * draft.
 */
data class ItemDraftState(
    val editingItemId: String? = null,
    val title: String = "",
    val description: String = "",
    val brandModel: String = "",
    val categoryId: String = "cat-elec",
    val condition: ItemCondition = ItemCondition.GOOD,
    val exchangeMode: ExchangeMode = ExchangeMode.OPEN_PROPOSALS,
    val cashPolicy: String = "ANY",
    val desiredCategoryIds: List<String> = emptyList(),
    val priceAmount: String = "150",
    val priceCurrency: String = "EUR",
    val desiredSummary: String = "",
    val defectsText: String = "",
    val selectedDefectTags: Set<String> = emptySet(),
    val city: String = "Алматы",
    val country: String = "KZ",
    val deliveryOptions: Set<String> = setOf("MEETUP", "POST"),
    val isCustomUnusualService: Boolean = false,
    val customServiceDescription: String = "",
    val serviceRegionScope: String = "CITY",
    val serviceTurnaroundDays: Int = 2
)

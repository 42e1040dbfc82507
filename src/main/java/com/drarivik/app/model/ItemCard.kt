/*
 * Holds one exchange listing as a single immutable value: its identity and text, media, price,
 * condition, location, category, owner, wishes, delivery, promotion and counters. Only id and
 * title must be given, since every other field has a default, and the data class supplies value
 * equality and copy() for changing fields.
 */
package com.drarivik.app.model

/**
 * Defaults describe a fresh card: a value of "100.00" in "EUR", city "Almaty" in "KZ", zero views
 * and marks, and delivery MEETUP and POST. The nullable distanceKm, lat, lon and serviceInfo stay
 * null unless set.
 */
data class ItemCard(
    val id: String,
    val title: String,
    val description: String = "",
    val coverUrl: String? = null,
    val media: List<MediaRef> = emptyList(),
    val exchangeValue: MoneyValue = MoneyValue("100.00", "EUR"),
    val condition: ItemCondition = ItemCondition.GOOD,
    val exchangeMode: ExchangeMode = ExchangeMode.BARTER,
    val defectsText: String? = null,
    val defectsTags: List<String> = emptyList(),
    val brandModel: String? = null,
    val city: String = "Almaty",
    val country: String = "KZ",
    val distanceKm: Double? = null,
    val lat: Double? = null,
    val lon: Double? = null,
    val publishedAt: String = "",
    val categoryId: String = "",
    val categorySlug: String = "",
    val categoryName: String = "",
    val owner: OwnerSummary = OwnerSummary(
        "u1",
        "Участник SWAP Life"
    ),
    val isFavorite: Boolean = false,
    val desiredSummary: String = "Рассмотрю равноценный обмен",
    val desiredSpecs: DesiredSpec = DesiredSpec(),
    val deliveryOptions: List<String> = listOf("MEETUP", "POST"),
    val isPromoted: Boolean = false,
    val promotionTier: String? = null,
    // детали
    val status: String = "ACTIVE",
    val viewsCount: Int = 0,
    val marksCount: Int = 0,
    val serviceInfo: ServiceInfo? = null
)

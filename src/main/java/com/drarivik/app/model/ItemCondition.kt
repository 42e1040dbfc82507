/*
 * Defines item conditions, each pairing a wire value with Russian and English labels, and turns
 * raw strings into them.
 */
package com.drarivik.app.model

enum class ItemCondition(
    val apiValue: String,
    val labelRu: String,
    val labelEn: String,
) {
    NEW("NEW", "Новое", "New"),
    LIKE_NEW("LIKE_NEW", "Как новое", "Like new"),
    GOOD("GOOD", "Хорошее", "Good"),
    FAIR("FAIR", "Удовлетворительное", "Fair"),
    NEEDS_REPAIR("NEEDS_REPAIR", "Требует ремонта", "Needs repair");

    companion object {
        /**
         * Matching ignores case, so "like_new" gives LIKE_NEW; null or unknown text falls back to
         * GOOD.
         */
        fun fromApi(raw: String?): ItemCondition =
            entries.firstOrNull { it.apiValue.equals(raw, ignoreCase = true) } ?: GOOD
    }
}

/*
 * Lists background treatments for an edited photo, each pairing an API string identical to its
 * constant name with Russian display text.
 */
package com.drarivik.app.media

enum class BackgroundPreset(val apiValue: String, val labelRu: String) {
    ORIGINAL("ORIGINAL", "Оригинал"),
    CREAM_STUDIO("CREAM_STUDIO", "Тёплая студия (#FAF3EE)"),
    SOFT_WHITE("SOFT_WHITE", "Чистый белый"),
    WARM_BLUR("WARM_BLUR", "Боке-ореол"),
    CHOCOLATE_DARK("CHOCOLATE_DARK", "Шоколадный люкс"),
}

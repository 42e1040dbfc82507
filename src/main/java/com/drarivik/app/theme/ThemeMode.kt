/*
 * Defines the three appearance modes, each with a Russian display label.
 */
package com.drarivik.app.theme

/** Режим оформления. */
enum class ThemeMode(val labelRu: String) {
    LIGHT("Тёплый крем"),
    DARK("Тёмный шоколад"),
    SYSTEM("Как в системе"),
}

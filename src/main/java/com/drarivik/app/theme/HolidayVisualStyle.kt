/*
 * Groups holiday text labels, a string accent and six Compose colors into one value.
 */
package com.drarivik.app.theme

import androidx.compose.ui.graphics.Color

/**
 * Data class equality compares all ten properties.
 */
data class HolidayVisualStyle(
    val preset: String,
    val title: String,
    val subtitle: String,
    val accent: String,
    val surface: Color,
    val card: Color,
    val secondary: Color,
    val tertiary: Color,
    val primaryText: Color,
    val secondaryText: Color
)

package com.drarivik.app.theme

import androidx.compose.ui.graphics.Color

/**
 * As a data class, equals, hashCode and copy cover all ten properties.
 */
data class HolidayVisualStyle(
    val preset: String,
    val badgeText: String,
    val subtitleText: String,
    val emoji: String,
    val heroStart: Color,
    val heroMid: Color,
    val heroEnd: Color,
    val accent: Color,
    val bannerBg: Color,
    val primaryOverride: Color
)

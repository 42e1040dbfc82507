/*
 * Describes one guide step: start and end times, a box position, and display texts.
 */
package com.drarivik.app.ui

internal data class GuideStepUi(
    val id: Int,
    val startSec: Float,
    val endSec: Float,
    val boxX: Float,
    val boxY: Float,
    val title: String,
    val badge: String,
    val comicText: String
)

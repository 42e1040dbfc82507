/*
 * Groups one guide language's display data with its ordered list of steps.
 */
package com.drarivik.app.ui

internal data class GuideLangUi(
    val code: String,
    val label: String,
    val flag: String,
    val voiceUrl: String,
    val steps: List<GuideStepUi>
)

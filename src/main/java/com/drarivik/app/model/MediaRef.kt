/*
 * Describes one media attachment by URL, with optional thumbnail and size, plus display settings
 * for framing, zoom, pan, background and lighting.
 */
package com.drarivik.app.model

data class MediaRef(
    val id: String,
    val kind: String = "image",
    val url: String,
    val thumbUrl: String? = null,
    val width: Int? = null,
    val height: Int? = null,
    val framingMode: String = "AUTO_BLUR",
    val zoomScale: Float = 1f,
    val panX: Float = 0f,
    val panY: Float = 0f,
    val backgroundPreset: String = "ORIGINAL",
    val enhancedLight: Boolean = false,
)

/*
 * Holds one photo's edit settings; defaults give auto-blur framing, no rotation or pan, scale 1,
 * no light enhancement and the original background.
 */
package com.drarivik.app.media

data class PhotoEditConfig(
    val framingMode: FramingMode = FramingMode.AUTO_BLUR,
    val rotationDegrees: Int = 0,
    val zoomScale: Float = 1f,
    val panX: Float = 0f,
    val panY: Float = 0f,
    val enhanceLight: Boolean = false,
    val backgroundPreset: BackgroundPreset = BackgroundPreset.ORIGINAL,
)

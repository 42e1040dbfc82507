/*
 * Bundles one picked photo's source Uri with optional bitmaps, an optional exported file and its
 * edit config; being immutable, updates go through copy().
 */
package com.drarivik.app.ui

import android.graphics.Bitmap
import android.net.Uri
import com.drarivik.app.media.PhotoEditConfig
import java.io.File

data class StagedPhoto(
    val id: String,
    val sourceUri: Uri,
    val sourceBitmap: Bitmap? = null,
    val previewBitmap: Bitmap? = null,
    val exportedFile: File? = null,
    val config: PhotoEditConfig = PhotoEditConfig(),
    val isCover: Boolean = false,
)

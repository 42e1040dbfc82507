package com.drarivik.app.media

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.ColorMatrixColorFilter
import android.graphics.Matrix
import android.graphics.Paint
import android.media.ExifInterface
import android.media.MediaMetadataRetriever
import android.net.Uri
import android.os.Build
import android.webkit.MimeTypeMap
import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import kotlin.math.abs
import kotlin.math.cos
import kotlin.math.roundToInt
import kotlin.math.sin

/**
 * Width divided by height of the bitmap: 4:3 landscape gives about 1.33, a 1:2 portrait gives 0.5.
 */
val Bitmap.aspectRatio: Float
    get() = width.toFloat() / height.toFloat()

/**
 * Bitmap and media work for staged photos, avatars and the lot video. Every file goes to
 * `cacheDir/photo_studio`. A source that can't be read gives null (or false) instead of an exception.
 */
object PhotoStudioEngine {
    /** Size of the frame render4x3Preview draws: 4:3. */
    private const val FRAME_WIDTH = 1200
    private const val FRAME_HEIGHT = 900
    /** Longest side decodeWithExif keeps unless told otherwise. */
    private const val DEFAULT_MAX_SIDE = 1600
    /** Longest side of the full-quality JPEG copy. */
    private const val FULL_QUALITY_MAX_SIDE = 4096
    /** Longer videos are refused by copyStrictVideoToCache; exactly 60 s passes. */
    private const val MAX_VIDEO_SECONDS = 60.0

    private const val WEBP_QUALITY = 88
    // Longest side of the tiny copy that is stretched back up as the blurred background.
    private const val BLUR_SIDE = 24
    private const val CREAM_STUDIO_COLOR = 0xFFFAF3EE.toInt()
    private const val CREAM_WASH_COLOR = 0x8CFAF3EE.toInt()
    private const val WARM_WASH_COLOR = 0x66FFB870.toInt()
    private const val CHOCOLATE_DARK_COLOR = 0xFF3B2418.toInt()

    /** A new (not yet written) JPEG file name in the cache. */
    fun createCacheJpegFile(ctx: Context): File =
        File(studioDir(ctx), "src_${System.nanoTime()}.jpg")

    /**
     * Decodes the image (EXIF orientation applied, longest side at most [FULL_QUALITY_MAX_SIDE])
     * and writes it to [file] as JPEG quality 100. False when the image can't be read or written.
     */
    fun exportFullQualityJpegFromUri(ctx: Context, uri: Uri, file: File): Boolean {
        val bitmap = decodeWithExif(ctx, uri, FULL_QUALITY_MAX_SIDE) ?: return false
        return try {
            FileOutputStream(file).use { bitmap.compress(Bitmap.CompressFormat.JPEG, 100, it) }
        } catch (_: IOException) {
            false
        } finally {
            bitmap.recycle()
        }
    }

    /** The source bitmap for the 4:3 previews (EXIF-oriented, longest side [DEFAULT_MAX_SIDE]), or null. */
    fun loadPreviewForStrictUri(ctx: Context, uri: Uri): Bitmap? =
        decodeWithExif(ctx, uri, DEFAULT_MAX_SIDE)

    /**
     * Draws [source] into a new [FRAME_WIDTH] x [FRAME_HEIGHT] (4:3) frame.
     * The photo is turned by rotationDegrees and fitted whole into the frame. In MANUAL_PAN_ZOOM
     * the fitted size is multiplied by zoomScale and moved by panX / panY, given as fractions of
     * the frame's width / height (0.5 = half a frame to the right / down); AUTO_BLUR keeps it
     * fitted and centred. The free space shows the background preset: ORIGINAL is the photo itself,
     * blurred and filling the frame (under AUTO_BLUR washed with cream), CREAM_STUDIO #FAF3EE,
     * SOFT_WHITE white, WARM_BLUR the blurred photo under a warm glow, CHOCOLATE_DARK dark brown.
     * enhanceLight brightens the photo and lifts its contrast a little.
     */
    fun render4x3Preview(source: Bitmap, config: PhotoEditConfig): Bitmap {
        val frame = Bitmap.createBitmap(FRAME_WIDTH, FRAME_HEIGHT, Bitmap.Config.ARGB_8888)
        val canvas = Canvas(frame)
        val degrees = ((config.rotationDegrees % 360) + 360) % 360
        val radians = Math.toRadians(degrees.toDouble())
        // Size of the turned photo's bounding box.
        val turnedWidth = (source.width * abs(cos(radians)) + source.height * abs(sin(radians))).toFloat()
        val turnedHeight = (source.width * abs(sin(radians)) + source.height * abs(cos(radians))).toFloat()
        val fitScale = minOf(FRAME_WIDTH / turnedWidth, FRAME_HEIGHT / turnedHeight)
        val coverScale = maxOf(FRAME_WIDTH / turnedWidth, FRAME_HEIGHT / turnedHeight)
        val centerX = FRAME_WIDTH / 2f
        val centerY = FRAME_HEIGHT / 2f

        when (config.backgroundPreset) {
            BackgroundPreset.ORIGINAL -> {
                drawBlurredCover(canvas, source, degrees, coverScale)
                if (config.framingMode == FramingMode.AUTO_BLUR) canvas.drawColor(CREAM_WASH_COLOR)
            }
            BackgroundPreset.CREAM_STUDIO -> canvas.drawColor(CREAM_STUDIO_COLOR)
            BackgroundPreset.SOFT_WHITE -> canvas.drawColor(Color.WHITE)
            BackgroundPreset.WARM_BLUR -> {
                drawBlurredCover(canvas, source, degrees, coverScale)
                canvas.drawColor(WARM_WASH_COLOR)
            }
            BackgroundPreset.CHOCOLATE_DARK -> canvas.drawColor(CHOCOLATE_DARK_COLOR)
        }

        val manual = config.framingMode == FramingMode.MANUAL_PAN_ZOOM
        val scale = if (manual) fitScale * config.zoomScale else fitScale
        val offsetX = if (manual) config.panX * FRAME_WIDTH else 0f
        val offsetY = if (manual) config.panY * FRAME_HEIGHT else 0f
        val paint = Paint(Paint.ANTI_ALIAS_FLAG or Paint.FILTER_BITMAP_FLAG)
        if (config.enhanceLight) paint.colorFilter = ColorMatrixColorFilter(lightMatrix())
        val matrix = placement(source, source, degrees, scale, centerX + offsetX, centerY + offsetY)
        canvas.drawBitmap(source, matrix, paint)
        return frame
    }

    /**
     * Writes [bitmap] as lossy WebP to `cacheDir/photo_studio/<name>.webp` (an existing file of that
     * name is replaced) and returns the file.
     */
    fun exportToWebpFile(ctx: Context, bitmap: Bitmap, name: String = "photo_${System.nanoTime()}"): File {
        val file = File(studioDir(ctx), "$name.webp")
        FileOutputStream(file).use { bitmap.compress(webpFormat(), WEBP_QUALITY, it) }
        return file
    }

    /**
     * Copies the video into the cache. Null when it is longer than [MAX_VIDEO_SECONDS] or can't be
     * read; a video whose duration can't be read is copied.
     */
    fun copyStrictVideoToCache(ctx: Context, uri: Uri): File? {
        val duration = getVideoDurationSeconds(ctx, uri)
        if (duration != null && duration > MAX_VIDEO_SECONDS) return null
        val extension = ctx.contentResolver.getType(uri)
            ?.let { MimeTypeMap.getSingleton().getExtensionFromMimeType(it) } ?: "mp4"
        val file = File(studioDir(ctx), "video_${System.nanoTime()}.$extension")
        return try {
            val input = ctx.contentResolver.openInputStream(uri) ?: return null
            input.use { src -> FileOutputStream(file).use { src.copyTo(it) } }
            file
        } catch (_: Exception) {
            file.delete()
            null
        }
    }

    /**
     * Decodes the image with its EXIF orientation applied, downsampled so that its longest side is
     * at most [maxSide]. Null when the image can't be read.
     */
    fun decodeWithExif(ctx: Context, uri: Uri, maxSide: Int = DEFAULT_MAX_SIDE): Bitmap? {
        val resolver = ctx.contentResolver
        return try {
            val bounds = BitmapFactory.Options().apply { inJustDecodeBounds = true }
            val boundsInput = resolver.openInputStream(uri) ?: return null
            boundsInput.use { BitmapFactory.decodeStream(it, null, bounds) }
            if (bounds.outWidth <= 0 || bounds.outHeight <= 0) return null
            var sampleSize = 1
            while (maxOf(bounds.outWidth, bounds.outHeight) / (sampleSize * 2) >= maxSide) sampleSize *= 2
            val options = BitmapFactory.Options().apply { inSampleSize = sampleSize }
            val input = resolver.openInputStream(uri) ?: return null
            val decoded = input.use { BitmapFactory.decodeStream(it, null, options) } ?: return null
            applyExifOrientation(scaleDownToMaxSide(decoded, maxSide), readExifOrientation(ctx, uri))
        } catch (_: Exception) {
            null
        }
    }

    /** Duration in seconds from the video's metadata, or null when it can't be read. */
    fun getVideoDurationSeconds(ctx: Context, uri: Uri): Double? {
        val retriever = MediaMetadataRetriever()
        return try {
            retriever.setDataSource(ctx, uri)
            retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION)
                ?.toLongOrNull()
                ?.let { it / 1000.0 }
        } catch (_: RuntimeException) {
            null
        } finally {
            runCatching { retriever.release() }
        }
    }

    private fun studioDir(ctx: Context): File =
        File(ctx.cacheDir, "photo_studio").apply { mkdirs() }

    @Suppress("DEPRECATION")
    private fun webpFormat(): Bitmap.CompressFormat =
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) Bitmap.CompressFormat.WEBP_LOSSY
        else Bitmap.CompressFormat.WEBP

    // Slightly brighter and more contrasty: 1.1x each channel plus 12.
    private fun lightMatrix(): FloatArray = floatArrayOf(
        1.1f, 0f, 0f, 0f, 12f,
        0f, 1.1f, 0f, 0f, 12f,
        0f, 0f, 1.1f, 0f, 12f,
        0f, 0f, 0f, 1f, 0f,
    )

    /**
     * Maps [drawn] (the photo itself or a smaller copy of it) so that the photo, turned by
     * [degrees] and scaled by [scale], is centred on (centerX, centerY).
     */
    private fun placement(drawn: Bitmap, photo: Bitmap, degrees: Int, scale: Float, centerX: Float, centerY: Float): Matrix {
        val matrix = Matrix()
        matrix.postScale(photo.width.toFloat() / drawn.width, photo.height.toFloat() / drawn.height)
        matrix.postTranslate(-photo.width / 2f, -photo.height / 2f)
        matrix.postRotate(degrees.toFloat())
        matrix.postScale(scale, scale)
        matrix.postTranslate(centerX, centerY)
        return matrix
    }

    // A tiny copy stretched over the whole frame with bitmap filtering reads as a soft blur.
    private fun drawBlurredCover(canvas: Canvas, source: Bitmap, degrees: Int, coverScale: Float) {
        val factor = BLUR_SIDE.toFloat() / maxOf(source.width, source.height)
        val small = Bitmap.createScaledBitmap(
            source,
            (source.width * factor).roundToInt().coerceAtLeast(1),
            (source.height * factor).roundToInt().coerceAtLeast(1),
            true,
        )
        val matrix = placement(small, source, degrees, coverScale, FRAME_WIDTH / 2f, FRAME_HEIGHT / 2f)
        canvas.drawBitmap(small, matrix, Paint(Paint.FILTER_BITMAP_FLAG))
        if (small !== source) small.recycle()
    }

    private fun scaleDownToMaxSide(bitmap: Bitmap, maxSide: Int): Bitmap {
        val longest = maxOf(bitmap.width, bitmap.height)
        if (longest <= maxSide) return bitmap
        val factor = maxSide.toFloat() / longest
        val scaled = Bitmap.createScaledBitmap(
            bitmap,
            (bitmap.width * factor).roundToInt().coerceAtLeast(1),
            (bitmap.height * factor).roundToInt().coerceAtLeast(1),
            true,
        )
        if (scaled !== bitmap) bitmap.recycle()
        return scaled
    }

    private fun readExifOrientation(ctx: Context, uri: Uri): Int =
        try {
            ctx.contentResolver.openInputStream(uri)?.use {
                ExifInterface(it).getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL)
            } ?: ExifInterface.ORIENTATION_NORMAL
        } catch (_: Exception) {
            ExifInterface.ORIENTATION_NORMAL
        }

    private fun applyExifOrientation(bitmap: Bitmap, orientation: Int): Bitmap {
        val matrix = Matrix()
        when (orientation) {
            ExifInterface.ORIENTATION_FLIP_HORIZONTAL -> matrix.setScale(-1f, 1f)
            ExifInterface.ORIENTATION_ROTATE_180 -> matrix.setRotate(180f)
            ExifInterface.ORIENTATION_FLIP_VERTICAL -> {
                matrix.setRotate(180f)
                matrix.postScale(-1f, 1f)
            }
            ExifInterface.ORIENTATION_TRANSPOSE -> {
                matrix.setRotate(90f)
                matrix.postScale(-1f, 1f)
            }
            ExifInterface.ORIENTATION_ROTATE_90 -> matrix.setRotate(90f)
            ExifInterface.ORIENTATION_TRANSVERSE -> {
                matrix.setRotate(-90f)
                matrix.postScale(-1f, 1f)
            }
            ExifInterface.ORIENTATION_ROTATE_270 -> matrix.setRotate(-90f)
            else -> return bitmap
        }
        val oriented = Bitmap.createBitmap(bitmap, 0, 0, bitmap.width, bitmap.height, matrix, true)
        if (oriented !== bitmap) bitmap.recycle()
        return oriented
    }
}

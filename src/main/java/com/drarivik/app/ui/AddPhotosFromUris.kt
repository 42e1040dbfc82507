/*
 * Sorts picked URIs into videos and images, passes the first video to attachVideoFromUri, then
 * decodes, previews and exports as many images as the 12-photo limit allows. The results are
 * appended to the staged photos in state. Decoding runs on the caller's dispatcher; only the limit
 * toast switches to Main.
 */
package com.drarivik.app.ui

import android.app.Application
import android.net.Uri
import com.drarivik.app.media.FramingMode
import com.drarivik.app.media.PhotoEditConfig
import com.drarivik.app.media.PhotoStudioEngine
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.withContext

suspend fun SwapViewModel.addPhotosFromUris(uris: List<Uri>, ctx: Application) {
    val videoUris = ArrayList<Uri>()
    val imageUris = ArrayList<Uri>()
    uris.forEach { u ->
        val type = ctx.contentResolver.getType(u)?.lowercase() ?: ""
        // A URI is treated as video if the resolver reports a video/ MIME type, or if its string
        // ends in one of four extensions; a null type becomes empty, so only the extension test
        // applies.
        if (type.startsWith("video/") || u.toString().lowercase().let { it.endsWith(".mp4") || it.endsWith(".mov") || it.endsWith(".mkv") || it.endsWith(".webm") }) {
            videoUris.add(u)
        } else {
            imageUris.add(u)
        }
    }
    videoUris.firstOrNull()?.let { attachVideoFromUri(it) }
    if (imageUris.isEmpty()) return
    // Room is counted before decoding. With 9 staged photos and 5 images, room is 3 and only the
    // first 3 are tried; a failed decode does not free a slot for a later URI.
    val room = 12 - _state.value.stagedPhotos.size
    if (room <= 0) {
        withContext(Dispatchers.Main) { showPhotoLimitToast() }
        return
    }
    val take = imageUris.take(room)
    // A URI that cannot be decoded is dropped silently.
    val photos = take.mapNotNull { u ->
        val decoded = PhotoStudioEngine.decodeWithExif(ctx, u) ?: return@mapNotNull null
        val config = PhotoEditConfig(framingMode = FramingMode.AUTO_BLUR)
        val preview = PhotoStudioEngine.render4x3Preview(decoded, config)
        val file = PhotoStudioEngine.exportToWebpFile(ctx, preview)
        StagedPhoto(id = "ph-${System.nanoTime()}", sourceUri = u, sourceBitmap = decoded, previewBitmap = preview, exportedFile = file, config = config)
    }
    if (photos.isNotEmpty()) {
        _state.update { st ->
            val merged = st.stagedPhotos + photos
            st.copy(
                // The first photo becomes the cover when none is marked yet
                stagedPhotos = merged.mapIndexed { i, p -> p.copy(isCover = merged.none { it.isCover } && i == 0 || p.isCover) },
                toastMessage = "Фото обработано в WebP 4:3 (${photos.size} шт.)"
            )
        }
    }
}

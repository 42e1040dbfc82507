/*
 * Decodes an image from the Uri, crops it to a centered square, exports that as a WebP file, and
 * stores the file's URI as the user's avatar in the view model state with a toast; a failed decode
 * returns without changing state.
 */
package com.drarivik.app.ui

import android.app.Application
import android.graphics.Bitmap
import android.net.Uri

import com.drarivik.app.media.PhotoStudioEngine
import com.drarivik.app.model.AuthUser

import kotlinx.coroutines.flow.update

suspend fun applyAvatarFromUri(ctx: Application, uri: Uri, model: SwapViewModel, user: AuthUser) {
    val bmp = PhotoStudioEngine.decodeWithExif(ctx, uri, 600) ?: return
    // Center-crop to a square
    val side = minOf(bmp.width, bmp.height)
    // For an 800×600 bitmap, side is 600, so the crop starts at x=100, y=0.
    val square = Bitmap.createBitmap(bmp, (bmp.width - side) / 2, (bmp.height - side) / 2, side, side)
    val avatarFile = PhotoStudioEngine.exportToWebpFile(ctx, square, "avatar_1x1")
    model._state.update {
        it.copy(
            currentUser = user.copy(avatarUrl = avatarFile.toURI().toString()),
            toastMessage = "Аватар 1:1 обновлён и сжат в WebP ✓"
        )
    }
}

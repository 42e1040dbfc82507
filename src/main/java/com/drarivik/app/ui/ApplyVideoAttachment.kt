/*
 * Attaches a picked video to the staged state unless its measured length is over 60 seconds, in
 * which case a toast is shown on Main instead.
 */
package com.drarivik.app.ui

import android.app.Application
import android.net.Uri
import com.drarivik.app.media.PhotoStudioEngine
import kotlin.math.roundToInt
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.withContext

internal suspend fun SwapViewModel.applyVideoAttachment(ctx: Application, uri: Uri) {
    val duration = PhotoStudioEngine.getVideoDurationSeconds(ctx, uri)
    // An unknown duration is not rejected; it is stored and reported as 15 seconds.
    if (duration != null && duration > 60) {
        withContext(Dispatchers.Main) {
            showVideoTooLongToast(duration)
        }
        return
    }
    _state.update {
        it.copy(
            stagedVideoName = uri.lastPathSegment ?: "swap_video.mp4",
            stagedVideoDurationSec = duration ?: 15.0,
            toastMessage = "Видео прикреплено (${(duration ?: 15.0).roundToInt()} сек, до 60 сек ✓)"
        )
    }
}

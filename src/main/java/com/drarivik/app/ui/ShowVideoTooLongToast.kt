/*
 * Shows a toast citing the rejected video's duration, rounded to seconds.
 */
package com.drarivik.app.ui

import kotlin.math.roundToInt

internal fun SwapViewModel.showVideoTooLongToast(duration: Double) {
    showToast("Видео длиннее 60 секунд (${duration.roundToInt()}с). Пожалуйста, обрежьте до 60 сек.")
}

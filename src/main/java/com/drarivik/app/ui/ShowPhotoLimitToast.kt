/*
 * Shows the toast used when no staged photo slots remain.
 */
package com.drarivik.app.ui

internal fun SwapViewModel.showPhotoLimitToast() {
    showToast("Максимум 12 фото и 2 видео в одном лоте")
}

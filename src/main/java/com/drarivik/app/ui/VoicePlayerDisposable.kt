/*
 * Releases the wrapped MediaPlayer when Compose disposes the effect, swallowing any exception
 * thrown by release.
 */
package com.drarivik.app.ui

import android.media.MediaPlayer

import androidx.compose.runtime.DisposableEffectResult

private class VoicePlayerDisposable(private val voicePlayer: MediaPlayer) : DisposableEffectResult {
    override fun dispose() {
        try {
            voicePlayer.release()
        } catch (_: Throwable) {
        }
    }
}

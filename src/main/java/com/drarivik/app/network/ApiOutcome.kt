package com.drarivik.app.network

/**
 * Clean API result: live data or an offline fallback with a reason.
 */
sealed class ApiOutcome<out T> {
    /**
     * fromLiveServer stays true unless explicitly passed false.
     */
    data class Success<T>(
        val data: T,
        val fromLiveServer: Boolean = true,
    ) : ApiOutcome<T>()

    /**
     * Still carries data, so callers can show it offline.
     */
    data class OfflineFallback<T>(
        val data: T,
        val reason: String,
    ) : ApiOutcome<T>()
}

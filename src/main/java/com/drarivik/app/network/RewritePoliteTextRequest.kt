/*
 * Asks the server, with the auth header, to rewrite text politely, and falls back to local
 * rewriting when that gives no usable text. A non-2xx status, a blank or missing correctedText, or
 * any exception all lead to the local helper: the listing variant for mode "listing" and the style
 * variant for every other mode.
 */
package com.drarivik.app.network

import com.google.gson.JsonObject
import com.drarivik.app.data.TextPolishHelper
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

suspend fun SwapApiClient.rewritePoliteText(
    locale: String,
    text: String,
    mode: String,
): String = withContext(Dispatchers.IO) {
    runCatching {
        // Unsupported locales are sent as "ru".
        val safeLocale = if (locale in listOf("kk", "ru", "en", "de")) locale else "ru"
        val payload = gson.toJson(mapOf("text" to text, "mode" to mode, "locale" to safeLocale))
        val response = executeWithRefresh {
            buildRequest("/ai/rewrite", "POST", payload, true)
        }
        if (response.first in 200..299) {
            val json = gson.fromJson(response.second, JsonObject::class.java)
            json?.str("correctedText")?.takeIf { it.isNotBlank() }
        } else {
            null
        }
    }.getOrNull() ?: if (mode == "listing") {
        // Local rewriting when the service fails or returns no text
        TextPolishHelper.rewriteInPoliteListing(text)
    } else {
        TextPolishHelper.rewriteInPoliteStyle(text, "")
    }
}

/*
 * Translates keyed texts through the dynamic-translate endpoint and returns a map from key to
 * translated text. Empty input, a blank target or a target of "ru" in any case returns an empty
 * map without a request. Otherwise the texts go out as a list of key/text items. A non-2xx status,
 * an empty body, a missing translations object or any exception also gives an empty map.
 */
package com.drarivik.app.network

import com.google.gson.JsonObject
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

suspend fun SwapApiClient.translateDynamic(
    texts: Map<String, String>,
    targetLang: String,
): Map<String, String> {
    if (texts.isEmpty() || targetLang.isBlank()) return emptyMap()
    if (targetLang.equals("ru", ignoreCase = true)) return emptyMap()
    return withContext(Dispatchers.IO) {
        runCatching {
            val payload = gson.toJson(
                mapOf(
                    "targetLang" to targetLang,
                    "items" to texts.entries.map { mapOf("key" to it.key, "text" to it.value) },
                ),
            )
            val response = executeWithRefresh {
                buildRequest("/ai/translate-dynamic", "POST", payload, false)
            }
            if (response.first !in 200..299) return@runCatching emptyMap<String, String>()
            val json = gson.fromJson(response.second, JsonObject::class.java) ?: return@runCatching emptyMap()
            val translations = json.getAsJsonObject("translations") ?: return@runCatching emptyMap()
            // Non-primitive values are dropped instead of failing the whole map.
            translations.entrySet()
                .filter { it.value.isJsonPrimitive }
                .associate { (key, value) -> key to value.asString }
        }.getOrDefault(emptyMap())
    }
}

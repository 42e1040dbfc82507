/*
 * Registers an account: it cleans up the input, posts it without an auth header and, on a 2xx
 * status, saves the returned tokens to prefs and parses the user. A non-2xx status returns the
 * server's message directly. Exceptions become a connectivity message for IOException and a
 * prefixed processing message otherwise.
 */
package com.drarivik.app.network

import com.google.gson.JsonObject
import com.drarivik.app.model.AuthUser
import java.io.IOException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

suspend fun SwapApiClient.registerAccount(
    locale: String,
    loginOrPhone: String,
    password: String,
    displayName: String,
    country: String,
    email: String,
): Result<AuthUser> = withContext(Dispatchers.IO) {
    runCatching {
        // Only these four codes pass; anything else, e.g. "fr", becomes "ru", while chatLang below
        // still gets the raw value.
        val safeLocale = if (locale in listOf("kk", "ru", "en", "de")) locale else "ru"
        val safeDisplayName = displayName.trim().ifBlank { loginOrPhone.trim().substringBefore("@") }
        // country.take(2).uppercase() turns "kz" into "KZ" and "Kazakhstan" into "KA".
        val body = mutableMapOf<String, Any>(
            "login" to loginOrPhone.trim(),
            "password" to password,
            "displayName" to safeDisplayName,
            "locale" to safeLocale,
            "chatLang" to locale,
            "country" to country.take(2).uppercase(),
            "acceptTerms" to true,
            "ageConfirmed18Plus" to true,
            "marketingOptIn" to false,
        )
        // An email key is added only when a value contains "@": the explicit email first, then the
        // login; otherwise the key is absent.
        val safeEmail = email.trim().lowercase()
        if (safeEmail.contains("@")) {
            body["email"] = safeEmail
        } else if (loginOrPhone.contains("@")) {
            body["email"] = loginOrPhone.trim().lowercase()
        }
        val payload = gson.toJson(body)
        val response = executeWithRefresh {
            buildRequest("/auth/register", "POST", payload, false)
        }
        if (response.first !in 200..299) {
            // Server-side errors are returned as they are, without the generic wrapping below
            return@withContext Result.failure(
                IllegalStateException(
                    extractErrorMessage(response.first, response.second, "Ошибка регистрации (${response.first})")
                )
            )
        }
        val json = gson.fromJson(response.second, JsonObject::class.java)
        json?.getAsJsonObject("tokens")?.let { tokens ->
            prefs.accessToken = tokens.str("accessToken")
            prefs.refreshToken = tokens.str("refreshToken")
        }
        parseAuthUser(json?.getAsJsonObject("user"))
    }.recoverCatching { error ->
        throw IllegalStateException(
            when (error) {
                is IOException -> "Просим прощения, ведутся технические работы или нет связи с сервером. Проверьте интернет и попробуйте чуть позже."
                else -> "Ошибка обработки ответа регистрации: ${error.message ?: "попробуйте ещё раз"}"
            }
        )
    }
}

/*
 * Persists app settings, auth tokens, search history and an item draft in one private
 * SharedPreferences file. Each property reads its key with a default on every get and writes
 * asynchronously through apply on every set. SwapSocketManager reads apiBaseUrl and accessToken
 * from here.
 */
package com.drarivik.app.network

import android.content.Context
import android.content.SharedPreferences

class SwapPrefs(context: Context) {
    private val prefs = context.getSharedPreferences("drarivik_mobile_prefs", Context.MODE_PRIVATE)

    var apiBaseUrl: String
        get() = prefs.getString("api_base_url", "https://marketplace.example/api/v1") ?: "https://marketplace.example/api/v1"
        set(v) = prefs.edit().putString("api_base_url", v.trim().trimEnd('/')).apply()

    var accessToken: String?
        get() = prefs.getString("access_token", null)
        set(v) = prefs.edit().putString("access_token", v).apply()

    var refreshToken: String?
        get() = prefs.getString("refresh_token", null)
        set(v) = prefs.edit().putString("refresh_token", v).apply()

    var locale: String
        get() = prefs.getString("locale", "ru") ?: "ru"
        set(v) = prefs.edit().putString("locale", v).apply()

    var countryCode: String
        get() = prefs.getString("country", "KZ") ?: "KZ"
        set(v) = prefs.edit().putString("country", v).apply()

    var preferredCurrency: String
        get() = prefs.getString("currency", "EUR") ?: "EUR"
        set(v) = prefs.edit().putString("currency", v).apply()

    var themeModeName: String
        get() = prefs.getString("theme_mode", "LIGHT") ?: "LIGHT"
        set(v) = prefs.edit().putString("theme_mode", v).apply()

    var biometricEnabled: Boolean
        get() = prefs.getBoolean("biometric_lock", false)
        set(v) = prefs.edit().putBoolean("biometric_lock", v).apply()

    /** Recent searches (simple local history). */
    var recentSearches: List<String>
        get() {
            // Entries are stored joined by "||".
            val raw = prefs.getString("recent_searches", "") ?: ""
            // Reading trims entries, drops blanks and duplicates, and keeps the first 8, so "a||
            // b||a||" yields [a, b].
            return raw.split("||").map { it.trim() }.filter { it.isNotEmpty() }.distinct().take(8)
        }
        set(v) {
            // Only the first 8 entries are kept on write; duplicates are removed only when
            // reading.
            val joined = v.take(8).joinToString("||")
            prefs.edit().putString("recent_searches", joined).apply()
        }

    /** Serialized item-create draft (JSON). */
    var draftItemJson: String?
        get() = prefs.getString("item_draft_json", null)
        set(v) = prefs.edit().putString("item_draft_json", v).apply()

    /**
     * Removes both tokens in one edit; settings and the draft stay.
     */
    fun clearAuth() {
        prefs.edit().remove("access_token").remove("refresh_token").apply()
    }
}

/*
 * Holds a language code with its native and Russian display names.
 */
package com.drarivik.app.model

data class LanguageOption(
    val code: String,
    val nativeName: String,
    val russianName: String,
)

/*
 * Holds free text and categories, both empty by default, plus a flexible flag that starts true.
 */
package com.drarivik.app.model

data class DesiredSpec(
    val text: String = "",
    val categories: List<String> = emptyList(),
    val flexible: Boolean = true
)

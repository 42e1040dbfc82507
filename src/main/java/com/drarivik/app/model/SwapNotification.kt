/*
 * Immutable notification record in which only link and readAt may be null, and both default to
 * null.
 */
package com.drarivik.app.model

data class SwapNotification(
    val id: String,
    val type: String,
    val title: String,
    val body: String,
    val link: String? = null,
    val readAt: String? = null,
    val createdAt: String
)

/*
 * Immutable record of one promotional banner: its placement, texts, link and Long accent value.
 */
package com.drarivik.app.model

data class AdBanner(
    val id: String,
    val placement: String,
    val title: String,
    val subtitle: String,
    val ctaLabel: String,
    val targetUrl: String,
    val accentHex: Long,
)

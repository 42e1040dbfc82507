package com.drarivik.app.network

/** Site policy flags as seen by the client. */
data class PublicSitePolicy(
    val allowEmailLogin: Boolean = true,
    val emailAtRegistration: String = "OPTIONAL_VERIFY_LATER",
    val requireSmsOnRegister: Boolean = false,
    val simpleTestRegistration: Boolean = true,
    val enableWebLookup: Boolean = true,
    val enablePoliteRewrite: Boolean = true,
)

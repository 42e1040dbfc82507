/*
 * Immutable service settings where every field has a default, so ServiceInfo() means not a
 * service, APPROVED, LOCAL and two days.
 */
package com.drarivik.app.model

data class ServiceInfo(
    val isService: Boolean = false,
    val isCustomUnusual: Boolean = false,
    val customServiceDescription: String = "",
    val moderationStatus: String = "APPROVED",
    val regionScope: String = "LOCAL",
    val turnaroundDays: Int = 2
)

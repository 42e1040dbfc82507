package com.drarivik.app.network

import com.google.gson.JsonObject

/**
 * Returns null for a missing key and for any non-primitive, including JSON null.
 */
internal fun JsonObject.str(key: String): String? {
    val element = this.get(key)
    if (element == null) return null
    return if (element.isJsonPrimitive) element.asString else null
}

internal fun JsonObject.dbl(key: String): Double? {
    val element = this.get(key)
    if (element == null) return null
    // Text that is not a number yields null instead of throwing.
    return if (element.isJsonPrimitive) runCatching { element.asDouble }.getOrNull() else null
}

internal fun JsonObject.intVal(key: String): Int? {
    val element = this.get(key)
    if (element == null) return null
    return if (element.isJsonPrimitive) runCatching { element.asInt }.getOrNull() else null
}

internal fun JsonObject.boolVal(key: String): Boolean? {
    val element = this.get(key)
    if (element == null) return null
    // A string primitive such as "yes" yields false, not null.
    return if (element.isJsonPrimitive) runCatching { element.asBoolean }.getOrNull() else null
}

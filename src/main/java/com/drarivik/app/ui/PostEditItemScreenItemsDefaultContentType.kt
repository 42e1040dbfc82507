package com.drarivik.app.ui

import kotlin.jvm.internal.Lambda

// Default content type for lazy list items: none.
object PostEditItemScreenItemsDefaultContentType : Lambda<Nothing?>(1), Function1<Any?, Nothing?> {
    /**
     * Returns null for every item; the argument is never read.
     */
    override fun invoke(p1: Any?): Nothing? = null
}

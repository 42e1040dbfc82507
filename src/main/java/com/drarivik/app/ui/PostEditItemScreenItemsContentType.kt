package com.drarivik.app.ui

import kotlin.jvm.internal.Lambda

// Maps a lazy list index to the content type of the item at that index.
class PostEditItemScreenItemsContentType(
    private val contentType: Function1<Any?, Any?>,
    private val items: List<Any?>
) : Lambda<Any?>(1), Function1<Int, Any?> {
    override fun invoke(index: Int): Any? {
        // Null items are passed to contentType as is; out-of-range index throws.
        return contentType(items[index])
    }
}

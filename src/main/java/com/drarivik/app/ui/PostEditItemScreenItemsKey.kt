package com.drarivik.app.ui

import kotlin.jvm.internal.Lambda

// Maps a lazy list index to the key of the item at that index.
class PostEditItemScreenItemsKey(
    private val key: Function1<Any?, Any>,
    private val items: List<Any?>
) : Lambda<Any>(1), Function1<Int, Any> {
    override fun invoke(index: Int): Any {
        // Index must lie within items, else IndexOutOfBoundsException is thrown.
        return key(items[index])
    }
}

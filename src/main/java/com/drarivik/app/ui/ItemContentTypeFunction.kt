/*
 * Maps a list index to its item's content type through the given function.
 */
package com.drarivik.app.ui

import com.drarivik.app.model.ItemCard

private class ItemContentTypeFunction(private val contentType: (ItemCard) -> Any?, private val items: List<ItemCard>) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = contentType(items[index])
}

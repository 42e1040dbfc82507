/*
 * Maps a list index to its item's key through the given key function.
 */
package com.drarivik.app.ui

import com.drarivik.app.model.ItemCard

private class ItemKeyFunction(private val key: (ItemCard) -> Any, private val items: List<ItemCard>) : (Int) -> Any {
    override fun invoke(index: Int): Any = key(items[index])
}

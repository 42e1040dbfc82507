package com.drarivik.app.ui

// Maps a list index to the content type of the item at that index
class OffersContentType(
    private val contentType: (Any) -> Any?,
    private val items: List<Any>,
) : (Int) -> Any? {
    /**
     * The type follows the item at that index; out-of-range indexes throw.
     */
    override fun invoke(index: Int): Any? = contentType(items[index])
}

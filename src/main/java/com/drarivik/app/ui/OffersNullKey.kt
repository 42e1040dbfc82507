package com.drarivik.app.ui

// Default content type for list items: always null
object OffersNullKey : (Any) -> Any? {
    /**
     * Returns null for every item, so all rows share one type.
     */
    override fun invoke(it: Any): Any? = null
}

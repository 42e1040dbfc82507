/*
 * Binds one ItemCard to the open callback as a no-argument action.
 */
package com.drarivik.app.ui

import com.drarivik.app.model.ItemCard

private class OpenItemAction(private val onOpenItem: (ItemCard) -> Unit, private val item: ItemCard) : () -> Unit {
    override fun invoke() = onOpenItem(item)
}

/*
 * Binds one ItemCard to the propose callback as a no-argument action.
 */
package com.drarivik.app.ui

import com.drarivik.app.model.ItemCard

private class ProposeAction(private val onPropose: (ItemCard) -> Unit, private val item: ItemCard) : () -> Unit {
    override fun invoke() = onPropose(item)
}

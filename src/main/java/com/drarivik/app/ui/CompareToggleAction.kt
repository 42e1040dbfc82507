/*
 * Binds one item's id to the compare toggle as a no-argument action.
 */
package com.drarivik.app.ui

import com.drarivik.app.model.ItemCard

private class CompareToggleAction(private val onToggleCompare: (String) -> Unit, private val item: ItemCard) : () -> Unit {
    override fun invoke() = onToggleCompare(item.id)
}

/*
 * Binds one item's id to the trade-target toggle as a no-argument action.
 */
package com.drarivik.app.ui

import com.drarivik.app.model.ItemCard

private class TradeTargetToggleAction(private val onToggleTradeTarget: (String) -> Unit, private val item: ItemCard) : () -> Unit {
    override fun invoke() = onToggleTradeTarget(item.id)
}

/*
 * Binds one item's id to the favorite toggle as a no-argument action.
 */
package com.drarivik.app.ui

import com.drarivik.app.model.ItemCard

private class FavoriteToggleAction(private val onToggleFavorite: (String) -> Unit, private val item: ItemCard) : () -> Unit {
    override fun invoke() = onToggleFavorite(item.id)
}

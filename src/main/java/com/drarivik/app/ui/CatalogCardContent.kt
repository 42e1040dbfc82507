/*
 * Draws the body of a catalog item card as a composable function object. It lays out one padded
 * row with a left column of three text lines (location and distance, title, wanted items) and the
 * formatted exchange price on the right. It reads only the ItemCard it was built with.
 */
package com.drarivik.app.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.drarivik.app.model.ItemCard
import com.drarivik.app.model.SwapGeoAndCurrency

private class CatalogCardContent(private val item: ItemCard) : @Composable (ColumnScope) -> Unit {
    @Composable
    override fun invoke(scope: ColumnScope) {
        Row(Modifier.padding(12.dp), horizontalArrangement = Arrangement.SpaceBetween, verticalAlignment = Alignment.CenterVertically) {
            // Weight 1 gives the text column all the width left after the price label, so the
            // price keeps its natural width at the right edge.
            Column(Modifier.weight(1f), verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
                // When distanceKm is null, the line shows 5.0 instead, so a distance always
                // appears.
                Text(
                    "📍 ${item.city}, ${item.country} · ${item.distanceKm ?: 5.0} км от вас",
                    color = MaterialTheme.colorScheme.secondary,
                    fontSize = 12.sp,
                    fontWeight = FontWeight.Bold,
                )
                Text(item.title, fontWeight = FontWeight.SemiBold, maxLines = 1, overflow = TextOverflow.Ellipsis)
                // This line is limited to one line but sets no ellipsis, so longer summaries are
                // clipped.
                Text("Нужно: ${item.desiredSummary}", color = MaterialTheme.colorScheme.onSurfaceVariant, fontSize = 11.sp, maxLines = 1)
            }
            // The numeric exchange value and its currency both go to
            // SwapGeoAndCurrency.formatMoney to build the price string.
            Text(
                SwapGeoAndCurrency.formatMoney(item.exchangeValue.numeric(), item.exchangeValue.currency),
                color = MaterialTheme.colorScheme.primary,
                fontWeight = FontWeight.Bold,
            )
        }
    }
}

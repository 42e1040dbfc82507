/*
 * Renders the body of a card for one of the user's own listings. A clickable header shows the
 * title, city, status, view count and the exchange value converted into the user's preferred
 * currency, and tapping it opens the item. Below it are an edit button and a toggle that expands a
 * horizontally scrolling row of management actions. Whether the row is expanded comes from a
 * MutableState that holds at most one item id, so cards given the same state show at most one open
 * row. Every action passes the item or its id to a callback given to the constructor.
 */
package com.drarivik.app.ui

import androidx.compose.foundation.clickable
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.drarivik.app.model.ItemCard
import com.drarivik.app.model.SwapGeoAndCurrency

/**
 * Content is an extension on ColumnScope, so it can only be called inside a Column's content
 * lambda with this instance in scope.
 */
class MyItemsCardContent(private val onOpenItem: (ItemCard) -> Unit, private val item: ItemCard, private val uiState: SwapUiState, private val onEditItem: (ItemCard) -> Unit, private val expandedActionsItemId: MutableState<String?>, private val onBoost: (String) -> Unit, private val onTogglePause: (String) -> Unit, private val onExtend: (String) -> Unit, private val onArchive: (String) -> Unit, private val onModerate: (String, Boolean) -> Unit) {
  @Composable
  fun ColumnScope.Content() {
    Column(modifier = Modifier.padding(12.dp), horizontalAlignment = Alignment.Start, verticalArrangement = Arrangement.spacedBy(8.dp)) {
      // Keyed on both the callback and the item, so the lambda is rebuilt only when either changes
      // and the clickable gets the same instance across recompositions.
      val openClick: () -> Unit = remember(onOpenItem, item) { { onOpenItem(item) } }
      Row(verticalAlignment = Alignment.CenterVertically, modifier = Modifier.fillMaxWidth().clickable(onClick = openClick)) {
        Column(horizontalAlignment = Alignment.Start, verticalArrangement = Arrangement.Top, modifier = Modifier.weight(1.0f)) {
          Text(fontWeight = FontWeight.Bold, text = item.title)
          Text(color = MaterialTheme.colorScheme.onSurfaceVariant, fontSize = 12.sp, text = "${item.city} · Статус: ${item.status} · ${item.viewsCount} просм.")
        }
        // Price converted to the user's preferred currency
        Text(fontWeight = FontWeight.Bold, text = SwapGeoAndCurrency.formatMoney(SwapGeoAndCurrency.convertAmount(item.exchangeValue.numeric(), item.exchangeValue.currency, uiState.preferredCurrency), uiState.preferredCurrency))
      }
      Row(horizontalArrangement = Arrangement.SpaceBetween, verticalAlignment = Alignment.CenterVertically, modifier = Modifier.fillMaxWidth()) {
        val editClick: () -> Unit = remember(onEditItem, item) { { onEditItem(item) } }
        OutlinedButton(onClick = editClick, contentPadding = PaddingValues(horizontal = 12.dp, vertical = 4.dp)) {
          Text(text = "Редактировать")
        }
        // Expands this item's action row, or collapses it if already expanded
        val moreToggle: () -> Unit = remember(item) { {
          // With the state holding "a" and this item's id "a", a click sets it to null and
          // collapses the row. With the state holding "b" or null, it becomes "a", which also
          // collapses card "b".
          val nextExpandedId = if (expandedActionsItemId.value == item.id) {
            null
          } else {
            item.id
          }
          expandedActionsItemId.value = nextExpandedId
        } }
        TextButton(onClick = moreToggle) {
          // The label reads the shared state during composition, so a write made from any card
          // that shares it recomposes this text.
          Text(text = if (expandedActionsItemId.value == item.id) {
            "Меньше"
          } else {
            "Ещё"
          })
        }
      }
      // The action row is composed only while the state equals this item's id.
      if (expandedActionsItemId.value == item.id) {
        // This scroll state is remembered inside the conditional, so it leaves composition on
        // collapse and the row reopens scrolled to the start.
        val secScroll = rememberScrollState()
        Row(modifier = Modifier.horizontalScroll(secScroll), horizontalArrangement = Arrangement.spacedBy(6.dp), verticalAlignment = Alignment.Top) {
          val boostClick: () -> Unit = remember(onBoost, item) { { onBoost(item.id) } }
          OutlinedButton(onClick = boostClick, contentPadding = PaddingValues(horizontal = 10.dp, vertical = 4.dp)) {
            Text(text = "Буст")
          }
          val pauseClick: () -> Unit = remember(onTogglePause, item) { { onTogglePause(item.id) } }
          OutlinedButton(onClick = pauseClick, contentPadding = PaddingValues(horizontal = 10.dp, vertical = 4.dp)) {
            // Any status other than the exact string "PAUSED" shows the pause label. The same
            // callback is invoked either way.
            Text(text = if (item.status == "PAUSED") {
              "Возобновить"
            } else {
              "Пауза"
            })
          }
          val extendClick: () -> Unit = remember(onExtend, item) { { onExtend(item.id) } }
          OutlinedButton(onClick = extendClick, contentPadding = PaddingValues(horizontal = 10.dp, vertical = 4.dp)) {
            Text(text = "Продлить 30д")
          }
          // The archive action is offered for every status except "ARCHIVED".
          if (item.status != "ARCHIVED") {
            val archiveClick: () -> Unit = remember(onArchive, item) { { onArchive(item.id) } }
            TextButton(onClick = archiveClick) {
              Text(text = "Архив")
            }
          }
          if (item.status == "PENDING_STRICT_MODERATION") {
            // This button only ever passes true as the second argument. It is composed only for
            // the "PENDING_STRICT_MODERATION" status.
            val moderateClick: () -> Unit = remember(onModerate, item) { { onModerate(item.id, true) } }
            Button(onClick = moderateClick, contentPadding = PaddingValues(horizontal = 10.dp, vertical = 4.dp)) {
              Text(text = "Одобрить (тест)")
            }
          }
        }
      }
    }
  }
}

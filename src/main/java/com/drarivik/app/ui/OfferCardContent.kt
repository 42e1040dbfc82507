/*
 * Renders the body of one trade-offer card: a direction header, both sides' items, an optional
 * cash surcharge with fairness percentage, the status and an action row. It holds no state;
 * answers to pending incoming offers go out through onStatus as the offer id plus the new status
 * string, and an attached room goes out through onOpenRoom.
 */
package com.drarivik.app.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.drarivik.app.model.OfferItem

@Composable
fun ColumnScope.OfferCardContent(
    item: OfferItem,
    onStatus: (String, String) -> Unit,
    onOpenRoom: (String) -> Unit,
) {
    Column(Modifier.padding(12.dp), verticalArrangement = Arrangement.spacedBy(4.dp)) {
        // Any direction other than exactly "INCOMING" is shown as outgoing.
        val inc = item.direction == "INCOMING"
        Text(
            text = if (inc) "Входящее от ${item.counterpart.displayName}" else "Исходящее для ${item.counterpart.displayName}",
            fontWeight = FontWeight.Bold,
        )
        val myDesc = item.myItems.joinToString { "${it.categoryName} (${it.title})" }
        // An empty myItems list joins to an empty string, so the line reads "на выбор" instead;
        // the partner line has no such fallback.
        Text("Вы: ${myDesc.ifBlank { "на выбор" }}", fontSize = 12.sp)
        val theirDesc = item.theirItems.joinToString { "${it.categoryName} (${it.title})" }
        Text("Партнёр: $theirDesc", fontSize = 12.sp)
        // The surcharge line, fairness score included, appears only when cashDelta is non-null.
        item.cashDelta?.let { d ->
            Text("Доплата: ${d.amount} ${d.currency} · баланс ${item.fairnessScore}%", fontSize = 12.sp)
        }
        Text("Статус: ${item.status}", fontSize = 12.sp, color = MaterialTheme.colorScheme.secondary)
        Row(verticalAlignment = Alignment.Top, horizontalArrangement = Arrangement.spacedBy(6.dp)) {
            // Only pending incoming offers can be answered
            if (inc && item.status == "PENDING") {
                Button(onClick = { onStatus(item.id, "ACCEPTED") }, content = { Text("Принять") })
                OutlinedButton(onClick = { onStatus(item.id, "COUNTERED") }, content = { Text("Торг") })
                TextButton(onClick = { onStatus(item.id, "DECLINED") }, content = { Text("Отклонить") })
            }
            // The room button depends on neither status nor direction, so it can appear beside the
            // three answer buttons.
            item.roomId?.let { rid ->
                TextButton(onClick = { onOpenRoom(rid) }, content = { Text("Сделка") })
            }
        }
    }
}

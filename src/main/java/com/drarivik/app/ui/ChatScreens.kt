/*
 * Renders the negotiation chat in Jetpack Compose: a list of rooms, and one room with its
 * deal-terms banner, message thread, composer and two dialogs. Both screens draw only from the
 * ChatRoom data passed in, and every change leaves through a callback. A sent message or new terms
 * appear only once the caller recomposes with an updated room. ChatRoomScreen keeps only UI state
 * of its own: the composer text, the polite-rewrite backup, toggles and the dialog fields.
 */
package com.drarivik.app.ui

import android.app.Activity
import android.content.Intent
import android.speech.RecognizerIntent
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.clickable
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.*
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.*
import androidx.compose.material3.*
import androidx.compose.runtime.*
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.drarivik.app.data.CatalogSeed
import com.drarivik.app.model.ChatRoom

/**
 * Shows a header with the room count, an empty-state card when there are no rooms, then one
 * clickable card per room. A room shows "typing" when its id is in typingIds.
 */
@Composable
fun RoomsListScreen(rooms: List<ChatRoom>, typingIds: Set<String>, onOpenRoom: (ChatRoom) -> Unit) {
    LazyColumn(
        modifier = Modifier.fillMaxSize(),
        contentPadding = PaddingValues(12.dp, 12.dp, 12.dp, 96.dp),
        verticalArrangement = Arrangement.spacedBy(8.dp),
    ) {
        item { Text("Комнаты переговоров (${rooms.size})", style = MaterialTheme.typography.titleLarge) }
        // The header and empty-state items have no keys. Only the room items below are keyed.
        if (rooms.isEmpty()) item {
            Card(colors = CardDefaults.cardColors(containerColor = MaterialTheme.colorScheme.surfaceVariant)) {
                Text(
                    "Пока нет переговоров. Откройте обмен по кнопке 💬 в карточке на странице Обменять или организуйте встречу через 📅.",
                    Modifier.padding(14.dp),
                )
            }
        }
        // Keys are room ids, so Compose keeps item identity when the list reorders. LazyColumn
        // requires these ids to be unique within the list.
        items(rooms, key = { it.id }) { r ->
            Card(
                onClick = { onOpenRoom(r) },
                modifier = Modifier.fillMaxWidth(),
                colors = CardDefaults.cardColors(containerColor = MaterialTheme.colorScheme.surface),
            ) {
                Row(Modifier.fillMaxWidth().padding(12.dp), verticalAlignment = Alignment.CenterVertically) {
                    Column(Modifier.weight(1f)) {
                        Text(r.partner.displayName, style = MaterialTheme.typography.titleSmall)
                        Text(r.title, style = MaterialTheme.typography.bodySmall,
                            color = MaterialTheme.colorScheme.onSurfaceVariant)
                        Row(horizontalArrangement = Arrangement.spacedBy(6.dp),
                            verticalAlignment = Alignment.CenterVertically) {
                            // The chip has an empty onClick, so it only displays the exchange
                            // status.
                            AssistChip(onClick = {}, label = { Text(r.terms.exchangeStatus) })
                            if (typingIds.contains(r.id)) {
                                Text("печатает…", style = MaterialTheme.typography.labelSmall,
                                    color = MaterialTheme.colorScheme.primary)
                            }
                        }
                    }
                    Icon(Icons.Default.ArrowForward, null)
                }
            }
        }
    }
}

/**
 * onRewritePolite receives the text and a callback for the result. By default it returns the text
 * unchanged. onSend's Boolean is true only for speech-recognition results. onExchangeStep gets the
 * room id and a step code.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun ChatRoomScreen(
    room: ChatRoom,
    myUserId: String,
    isPartnerTyping: Boolean,
    allowPoliteRewrite: Boolean = true,
    onRewritePolite: (String, (String) -> Unit) -> Unit = { text, cb -> cb(text) },
    onBack: () -> Unit,
    onSend: (String, Boolean) -> Unit,
    onUpdateTerms: (String, String, String, String) -> Unit,
    onExchangeStep: (String, String) -> Unit,
    onAddToCalendar: () -> Unit,
) {
    val ctx = LocalContext.current
    // These states use remember, so they survive recomposition but not activity recreation.
    var input by remember { mutableStateOf("") }
    var politeBusy by remember { mutableStateOf(false) }
    // Holds the text as it was before a polite rewrite, so the user can restore it. Null means
    // there is nothing to restore.
    var politeBackup by remember { mutableStateOf<String?>(null) }
    var showTranslated by remember { mutableStateOf(false) }
    var emojiOpen by remember { mutableStateOf(false) }
    var termsOpen by remember { mutableStateOf(false) }
    var reviewOpen by remember { mutableStateOf(false) }
    val listState = rememberLazyListState()

    // Only RESULT_OK is handled. The first recognition candidate is sent at once, with the voice
    // flag set to true.
    val voiceLauncher = rememberLauncherForActivityResult(ActivityResultContracts.StartActivityForResult()) { res ->
        if (res.resultCode == Activity.RESULT_OK) {
            val txt = res.data
                ?.getStringArrayListExtra(RecognizerIntent.EXTRA_RESULTS)
                ?.firstOrNull()
            // A missing, empty or blank transcript is dropped and nothing is sent.
            if (!txt.isNullOrBlank()) onSend(txt, true)
        }
    }

    // Keyed on the message count, so the effect runs only when a message is added or removed. For
    // example, going from 3 to 4 messages scrolls to index 3. Edits that keep the count the same
    // do not scroll.
    LaunchedEffect(room.messages.size) {
        if (room.messages.isNotEmpty()) listState.animateScrollToItem(room.messages.lastIndex)
    }

    Scaffold(
        topBar = {
            TopAppBar(
                title = {
                    Column {
                        Text(room.partner.displayName, fontSize = 16.sp)
                        // The typing indicator takes the place of the status line while the
                        // partner is typing.
                        Text(
                            if (isPartnerTyping) "печатает…" else "Статус: ${room.terms.exchangeStatus}",
                            fontSize = 11.sp,
                        )
                    }
                },
                navigationIcon = { IconButton(onClick = onBack) { Icon(Icons.Default.ArrowBack, null) } },
                actions = {
                    IconButton(onClick = { showTranslated = !showTranslated }) { Icon(Icons.Default.Translate, null) }
                    IconButton(onClick = onAddToCalendar) { Icon(Icons.Default.CalendarMonth, null) }
                    IconButton(onClick = { termsOpen = true }) { Icon(Icons.Default.Schedule, null) }
                },
            )
        },
    ) { padding ->
        Column(Modifier.fillMaxSize().padding(padding).imePadding()) {

            Surface(color = MaterialTheme.colorScheme.secondaryContainer.copy(alpha = 0.5f)) {
                Column(Modifier.fillMaxWidth().padding(10.dp), verticalArrangement = Arrangement.spacedBy(4.dp)) {
                    // Summarises the current version of the terms, which the dialog below can
                    // replace.
                    Text(
                        "Условия v${room.terms.version}: ${room.terms.location} · ${room.terms.meetAt} · " +
                            "доплата ${room.terms.cashDelta}",
                        fontSize = 12.sp,
                    )
                    Row(
                        Modifier.horizontalScroll(rememberScrollState()),
                        horizontalArrangement = Arrangement.spacedBy(6.dp),
                    ) {
                        // Each chip reports a fixed step code (SENT, RECEIVED or DISPUTE) for this
                        // room to the caller.
                        AssistChip(
                            { onExchangeStep(room.id, "SENT") },
                            label = { Text("Отправил", fontSize = 11.sp) },
                        )
                        AssistChip(
                            {
                                // The step is reported before the review dialog opens, so it
                                // counts even if the review is then dismissed.
                                onExchangeStep(room.id, "RECEIVED")
                                reviewOpen = true
                            },
                            label = { Text("Получил и оставить отзыв", fontSize = 11.sp) },
                        )
                        AssistChip(
                            { onExchangeStep(room.id, "DISPUTE") },
                            label = { Text("Спор", fontSize = 11.sp) },
                        )
                    }
                }
            }

            LazyColumn(
                Modifier.weight(1f).fillMaxWidth(),
                state = listState,
                contentPadding = PaddingValues(10.dp),
                verticalArrangement = Arrangement.spacedBy(6.dp),
            ) {
                // Messages are keyed by id, and these ids must be unique within the room.
                items(room.messages, key = { it.id }) { m ->
                    val mine = m.senderId == myUserId
                    // The translation is used only when the toggle is on and translatedText is
                    // non-blank. For example, if translatedText is null, the original text is
                    // shown even with the toggle on.
                    val text = if (showTranslated && !m.translatedText.isNullOrBlank()) m.translatedText else m.text
                    Row(Modifier.fillMaxWidth(), horizontalArrangement = if (mine) Arrangement.End else Arrangement.Start) {
                        Surface(
                            shape = RoundedCornerShape(16.dp),
                            color = when {
                                m.isVoiceTranscribed -> MaterialTheme.colorScheme.tertiaryContainer
                                mine -> MaterialTheme.colorScheme.primaryContainer
                                else -> MaterialTheme.colorScheme.surfaceVariant
                            },
                        ) {
                            Text(
                                if (m.isVoiceTranscribed) "🎤 $text" else text,
                                modifier = Modifier.padding(horizontal = 12.dp, vertical = 8.dp),
                                fontSize = 14.sp,
                            )
                        }
                    }
                }
            }

            Row(
                Modifier.horizontalScroll(rememberScrollState()).padding(horizontal = 8.dp),
                horizontalArrangement = Arrangement.spacedBy(6.dp),
            ) {
                // The rewrite chip appears only when rewriting is allowed and there is non-blank
                // text to rewrite.
                if (allowPoliteRewrite && input.isNotBlank()) {
                    AssistChip(
                        onClick = {
                            if (!politeBusy) {
                                // The text is captured at tap time, and that captured text becomes
                                // the backup. The rewrite result replaces the input only while it
                                // still holds that text when the callback runs.
                                val original = input
                                politeBusy = true
                                onRewritePolite(original) { out ->
                                    if (out.isNotBlank() && input == original) {
                                        politeBackup = original
                                        input = out
                                    }
                                    politeBusy = false
                                }
                            }
                        },
                        label = { Text(if (politeBusy) "⏳ ИИ..." else "✨ Сделать вежливо", fontSize = 11.sp) },
                    )
                }
                // The undo chip shows only while a backup exists. Tapping it restores the typed
                // text and drops the backup.
                if (politeBackup != null) {
                    AssistChip(
                        onClick = {
                            input = politeBackup ?: input
                            politeBackup = null
                        },
                        label = { Text("↩ напечатанный текст", fontSize = 11.sp) },
                    )
                }
                // Icebreakers are sent immediately, without touching the input field, and are not
                // marked as voice.
                CatalogSeed.getQuickIcebreakers().forEach { q ->
                    SuggestionChip(onClick = { onSend(q, false) }, label = { Text(q, fontSize = 11.sp) })
                }
            }

            // Tapping an emoji appends it to the end of the current input text.
            if (emojiOpen) {
                Row(
                    Modifier.horizontalScroll(rememberScrollState()).padding(8.dp),
                    horizontalArrangement = Arrangement.spacedBy(4.dp),
                ) {
                    CatalogSeed.getChatEmojis().forEach { e ->
                        Text(e, modifier = Modifier.clickable { input += e }.padding(4.dp), fontSize = 24.sp)
                    }
                }
            }

            Row(
                Modifier.fillMaxWidth().padding(8.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                IconButton(onClick = { emojiOpen = !emojiOpen }) { Icon(Icons.Default.Mood, null) }
                IconButton(onClick = {
                    val intent = Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH).apply {
                        putExtra(RecognizerIntent.EXTRA_LANGUAGE_MODEL, RecognizerIntent.LANGUAGE_MODEL_FREE_FORM)
                        putExtra(RecognizerIntent.EXTRA_PROMPT, "Говорите — текст появится в чате")
                    }
                    // Launch failures are ignored.
                    try { voiceLauncher.launch(intent) } catch (_: Throwable) {}
                }) { Icon(Icons.Default.Mic, null) }
                // Any manual edit discards the backup, so undo can never overwrite text the user
                // typed after a rewrite.
                OutlinedTextField(
                    value = input,
                    onValueChange = {
                        input = it
                        politeBackup = null
                    },
                    modifier = Modifier.weight(1f),
                    placeholder = { Text("Сообщение…") },
                    maxLines = 4,
                )
                // Hands the current text to onSend with the voice flag set to false, then clears
                // the field and the rewrite backup.
                IconButton(onClick = {
                    onSend(input, false)
                    input = ""
                    politeBackup = null
                }) { Icon(Icons.Default.Send, null) }
            }
        }
    }

    // Because these fields are remembered inside the if, they are discarded when the dialog
    // closes. Reopening it seeds them again from room.terms.
    if (termsOpen) {
        var loc by remember { mutableStateOf(room.terms.location) }
        var meet by remember { mutableStateOf(room.terms.meetAt) }
        var deliver by remember { mutableStateOf(room.terms.deliveryMethod) }
        var cash by remember { mutableStateOf(room.terms.cashDelta) }
        AlertDialog(
            onDismissRequest = { termsOpen = false },
            confirmButton = {
                Button(onClick = {
                    onUpdateTerms(loc, meet, deliver, cash)
                    termsOpen = false
                }) { Text("Новая версия") }
            },
            dismissButton = { TextButton(onClick = { termsOpen = false }) { Text("Закрыть") } },
            title = { Text("Условия сделки (v${room.terms.version})") },
            text = {
                Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                    OutlinedTextField(loc, { loc = it }, label = { Text("Место") })
                    OutlinedTextField(meet, { meet = it }, label = { Text("Когда") })
                    Row(
                        Modifier.horizontalScroll(rememberScrollState()),
                        horizontalArrangement = Arrangement.spacedBy(6.dp),
                    ) {
                        // Delivery is one of three fixed codes. If room.terms holds any other
                        // value, no chip starts out selected.
                        listOf("MEETUP", "COURIER", "POST").forEach { d ->
                            FilterChip(selected = deliver == d, onClick = { deliver = d }, label = { Text(d) })
                        }
                    }
                    OutlinedTextField(cash, { cash = it }, label = { Text("Доплата") })
                    // Choosing POST shows a checklist for packing and shipping the item.
                    if (deliver == "POST") {
                        Text(
                            "Чек-лист отправки: фото упаковки, трек-номер, опись вложения, страховка.",
                            fontSize = 12.sp,
                        )
                    }
                }
            },
        )
    }

    if (reviewOpen) {
        val keys = listOf(
            "Точность описания",
            "Честность",
            "Надёжность",
            "Общение",
            "Пунктуальность",
            "Общая оценка",
        )
        // Every criterion starts at 5. Because the map is remembered inside the if, scores reset
        // each time the dialog opens.
        val scoreMap = remember { mutableStateMapOf<String, Int>().apply { keys.forEach { put(it, 5) } } }
        AlertDialog(
            onDismissRequest = { reviewOpen = false },
            confirmButton = { Button(onClick = { reviewOpen = false }) { Text("Отправить") } },
            title = { Text("Отзыв о ${room.partner.displayName}") },
            text = {
                Column(verticalArrangement = Arrangement.spacedBy(6.dp)) {
                    keys.forEach { k ->
                        Row(verticalAlignment = Alignment.CenterVertically) {
                            Text(k, modifier = Modifier.weight(1f), fontSize = 12.sp)
                            // Star i+1 is filled when it is at or below the score, and tapping a
                            // star sets the score to its position. For example, with a score of 3,
                            // stars 1 to 3 are filled and stars 4 and 5 are empty.
                            repeat(5) { i ->
                                val filled = scoreMap[k] ?: 5
                                Text(
                                    if (i + 1 <= filled) "★" else "☆",
                                    modifier = Modifier.clickable { scoreMap[k] = i + 1 },
                                    color = MaterialTheme.colorScheme.secondary,
                                    fontSize = 18.sp,
                                )
                            }
                        }
                    }
                }
            },
        )
    }
}

/*
 * Builds the whole screen from one state stream of the ViewModel. Every section reads that same
 * collected state and sends its user actions back as ViewModel calls. Toast text in the state is
 * shown once by a keyed effect, which then asks the ViewModel to clear it. Which chat is open is
 * local UI state: an offer card or the rooms list sets openRoomId, the chat screen below the list
 * appears while that id matches a room, and its back action resets it to null.
 */
package com.drarivik.app

import android.os.Bundle
import android.widget.Toast
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.activity.viewModels
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Card
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.drarivik.app.theme.DrariVikTheme
import com.drarivik.app.ui.AccountSection
import com.drarivik.app.ui.ChatRoomScreen
import com.drarivik.app.ui.MyItemsCardContent
import com.drarivik.app.ui.OfferCardContent
import com.drarivik.app.ui.PhilosophyScreen
import com.drarivik.app.ui.RoomsListScreen
import com.drarivik.app.ui.SwapViewModel
import com.drarivik.app.ui.VideoGuidePlayerCard

/**
 * Shows the screens that exist, one section after another in a scrolling column: my items, offers,
 * philosophy, the video guide, then the chats. Screens that scroll themselves get a fixed height.
 */
class MainActivity : ComponentActivity() {
    /**
     * The viewModels() delegate creates the ViewModel lazily on first access and keeps it in the
     * activity's ViewModelStore, so it outlives configuration changes. Tests can reach the same
     * instance through ViewModelProvider.
     */
    private val viewModel: SwapViewModel by viewModels()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContent {
            // The by-delegate reads the current value, so every new emission recomposes the
            // content below.
            val state by viewModel.state.collectAsState()
            // Keyed on the message, so the effect restarts only when the text changes. Clearing it
            // afterwards makes a repeated identical message a new key; without clearToast the
            // second one would not show.
            LaunchedEffect(state.toastMessage) {
                state.toastMessage?.let {
                    Toast.makeText(this@MainActivity, it, Toast.LENGTH_SHORT).show()
                    // Clears the message right after showing it, so recomposition or recreation
                    // does not show the toast again.
                    viewModel.clearToast()
                }
            }
            // The theme depends on both themeMode and holidayPreset, so changing either one in the
            // state re-themes the whole tree.
            DrariVikTheme(state.themeMode, state.holidayPreset) {
                // rememberSaveable stores the nullable String in the saved-instance Bundle, so the
                // open chat survives rotation or process recreation.
                var openRoomId by rememberSaveable { mutableStateOf<String?>(null) }
                // A plain remember, so this is lost on recreation. The one MutableState is shared
                // by every item card, so it holds at most one item id at a time.
                val expandedItemId = remember { mutableStateOf<String?>(null) }
                Surface(Modifier.fillMaxSize(), color = MaterialTheme.colorScheme.background) {
                    Column(
                        Modifier.verticalScroll(rememberScrollState()).padding(12.dp),
                        verticalArrangement = Arrangement.spacedBy(8.dp),
                    ) {
                        Text(AccountSection.MY_ITEMS.title, style = MaterialTheme.typography.titleLarge)
                        // Keeps only items whose owner id equals the current user's id. With no
                        // current user, the comparison is against null.
                        state.items.filter { it.owner.id == state.currentUser?.id }.forEach { item ->
                            Card(Modifier.fillMaxWidth()) {
                                // Content() is called with the MyItemsCardContent instance as
                                // receiver, so it can use that instance's callbacks and state.
                                // onOpenItem is a no-op.
                                with(
                                    MyItemsCardContent(
                                        onOpenItem = {}, // no item screen here
                                        item = item,
                                        uiState = state,
                                        onEditItem = { viewModel.loadItemForEdit(it) },
                                        expandedActionsItemId = expandedItemId,
                                        onBoost = { viewModel.selectBillingItem(it) },
                                        onTogglePause = { viewModel.toggleItemPause(it) },
                                        onExtend = { viewModel.extendItemDays(it) },
                                        onArchive = { viewModel.archiveItem(it) },
                                        onModerate = { id, approved -> viewModel.approveStrictModerationDemo(id, approved) },
                                    ),
                                ) { Content() }
                            }
                        }

                        Text(AccountSection.OFFERS.title, style = MaterialTheme.typography.titleLarge)
                        // Every offer gets a card. Opening its room only sets openRoomId, and the
                        // chat appears below only if state.rooms contains that id.
                        state.offers.forEach { offer ->
                            Card(Modifier.fillMaxWidth()) {
                                OfferCardContent(
                                    offer,
                                    onStatus = { id, status -> viewModel.updateOfferStatus(id, status) },
                                    onOpenRoom = { openRoomId = it },
                                )
                            }
                        }

                        Text(AccountSection.PHILOSOPHY.title, style = MaterialTheme.typography.titleLarge)
                        // A fixed 560dp box, so the screen lays out inside the outer vertically
                        // scrolling column.
                        Box(Modifier.fillMaxWidth().height(560.dp)) {
                            // No posting or search screen here.
                            PhilosophyScreen(onOpenPost = {}, onOpenSearch = {})
                        }

                        Text(AccountSection.INFO.title, style = MaterialTheme.typography.titleLarge)
                        VideoGuidePlayerCard(state.locale, state.apiBaseUrl)

                        // This title is a literal rather than an AccountSection entry. The test
                        // looks it up by this exact text.
                        Text("Чаты", style = MaterialTheme.typography.titleLarge)
                        Box(Modifier.fillMaxWidth().height(360.dp)) {
                            // Tapping a room stores its id; the chat block further down reacts to
                            // that change.
                            RoomsListScreen(state.rooms, state.typingRoomIds) { openRoomId = it.id }
                        }
                        // If openRoomId names no room in state.rooms, nothing is drawn and the id
                        // stays set, so the chat appears as soon as that room shows up in the
                        // state.
                        state.rooms.firstOrNull { it.id == openRoomId }?.let { room ->
                            Box(Modifier.fillMaxWidth().height(560.dp)) {
                                // With no current user, myUserId is "". The send and terms
                                // callbacks use the captured room.id, while onExchangeStep passes
                                // through the roomId it is given. onAddToCalendar starts whatever
                                // intent the ViewModel builds for this room.
                                ChatRoomScreen(
                                    room = room,
                                    myUserId = state.currentUser?.id ?: "",
                                    isPartnerTyping = room.id in state.typingRoomIds,
                                    allowPoliteRewrite = state.sitePolicy.enablePoliteRewrite,
                                    onRewritePolite = { text, cb -> viewModel.rewritePoliteText(text, "chat", cb) },
                                    onBack = { openRoomId = null },
                                    onSend = { text, isVoice -> viewModel.sendChatMessage(room.id, text, isVoice) },
                                    onUpdateTerms = { location, meetAt, delivery, cash ->
                                        viewModel.updateExchangeTerms(room.id, location, meetAt, delivery, cash)
                                    },
                                    onExchangeStep = { roomId, step -> viewModel.markExchangeStep(roomId, step) },
                                    onAddToCalendar = { startActivity(viewModel.createCalendarIntent(room)) },
                                )
                            }
                        }
                    }
                }
            }
        }
    }
}

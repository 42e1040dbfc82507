/*
 * Drives the Compose screens under Robolectric, either inside a launched MainActivity with its
 * real SwapViewModel or as a single screen set as the activity's content. launch stores the stub
 * server URL before starting the activity, takes the activity's ViewModel and settles the UI
 * before the test body runs. After each action, idle drains the main looper and waits for
 * composition so state changes reach the screen. Clicks go through a helper that scrolls the
 * activity's outer column by hand, and icon-only buttons are picked by their on-screen order. The
 * tests check both directions: UI actions change ViewModel state, and state set on the ViewModel
 * appears on screen.
 */
package com.drarivik.app.ui

import androidx.activity.compose.setContent
import androidx.compose.material3.MaterialTheme
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.luminance
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.SemanticsNodeInteraction
import androidx.compose.ui.test.assertTextContains
import androidx.compose.ui.test.hasAnyDescendant
import androidx.compose.ui.test.hasScrollAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performSemanticsAction
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import androidx.lifecycle.ViewModelProvider
import androidx.test.core.app.ActivityScenario
import com.drarivik.app.MainActivity
import com.drarivik.app.Stub
import com.drarivik.app.app
import com.drarivik.app.data.CatalogSeed
import com.drarivik.app.network.SwapPrefs
import com.drarivik.app.theme.DrariVikTheme
import com.drarivik.app.theme.ThemeMode
import com.drarivik.app.waitUntil
import kotlinx.coroutines.flow.update
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowLooper
import org.robolectric.shadows.ShadowMediaPlayer
import org.robolectric.shadows.util.DataSource
import java.net.HttpURLConnection
import java.net.URL
import kotlin.math.roundToInt

/** The screens as MainActivity joins them (or composed exactly as their callers would). */
@RunWith(RobolectricTestRunner::class)
class ScreensTest {
    /**
     * An empty rule sets no content of its own; it finds whatever composition the launched
     * activity creates.
     */
    @get:Rule val rule = createEmptyComposeRule()

    /**
     * Pending main-looper tasks run first, then the rule waits for recomposition, since ViewModel
     * updates may post work to the main thread.
     */
    private fun idle() { ShadowLooper.idleMainLooper(); rule.waitForIdle() }

    private fun launch(block: (ActivityScenario<MainActivity>, SwapViewModel) -> Unit) {
        // Stored before launch so the activity's ViewModel reads the stub URL when it is created.
        SwapPrefs(app()).apiBaseUrl = Stub.apiBaseUrl
        // use closes the scenario after the block, so each test gets its own activity.
        ActivityScenario.launch(MainActivity::class.java).use { sc ->
            lateinit var vm: SwapViewModel
            // Taken from the activity's own store, this is the instance the screens observe, so
            // changes the test makes show in the UI.
            sc.onActivity { vm = ViewModelProvider(it)[SwapViewModel::class.java] }
            idle()
            block(sc, vm)
        }
    }

    private fun click(text: String) = click(rule.onNodeWithText(text))

    /**
     * Scrolls MainActivity's column so the node sits near the top, then clicks it (performScrollTo stops at
     * the nested scrollers of the screens inside the column).
     */
    private fun click(node: SemanticsNodeInteraction) {
        // The node's y in root coordinates gives the scroll distance; scrolling by y minus 60
        // leaves it about 60 pixels below the top, e.g. a node at 1500 scrolls the column by 1440.
        val y = node.fetchSemanticsNode().positionInRoot.y
        // The outer column is the scrollable node that has a descendant with the text Чаты.
        rule.onNode(hasScrollAction() and hasAnyDescendant(hasText("Чаты")))
            .performSemanticsAction(SemanticsActions.ScrollBy) { it(0f, y - 60f) }
        node.performClick()
        idle()
    }

    /** Opens a room created for the first demo opportunity through the rooms list; returns its id. */
    private fun openRoom(vm: SwapViewModel): String {
        // Starting a room only adds it to state; the test then opens it from the rooms list by its
        // title, as a user would.
        val id = vm.startOpportunityRoom(CatalogSeed.demoOpportunities().first())
        idle()
        click(vm.state.value.rooms.first().title)
        return id
    }

    /** ChatRoomScreen's icon-only buttons (no text, no description), top bar first, each row left to right. */
    private fun iconButton(index: Int): SemanticsNodeInteraction {
        // A node qualifies only with the Button role and with neither Text nor ContentDescription
        // in its semantics.
        val iconOnly = SemanticsMatcher.expectValue(SemanticsProperties.Role, Role.Button) and
            SemanticsMatcher("no text") { SemanticsProperties.Text !in it.config && SemanticsProperties.ContentDescription !in it.config }
        // Sorting by rounded y, then x, gives reading order; rounding keeps one row together
        // despite fractional offsets, so indexes depend on the layout and shift if an icon button
        // is added earlier.
        val ids = rule.onAllNodes(iconOnly).fetchSemanticsNodes()
            .sortedWith(compareBy({ it.positionInRoot.y.roundToInt() }, { it.positionInRoot.x })).map { it.id }
        // Matching by semantics id pins the exact node found in this pass.
        return rule.onNode(SemanticsMatcher("node ${ids[index]}") { it.id == ids[index] })
    }

    @Test
    fun philosophyWithAndWithoutBack() = launch { sc, _ ->
        var post = 0; var search = 0; var back = 0
        // The screen here is the whole content, so plain performScrollTo works without the column
        // helper.
        fun tap(text: String) = rule.onNodeWithText(text).performScrollTo().performClick()
        sc.onActivity { it.setContent { DrariVikTheme { PhilosophyScreen(onOpenPost = { post++ }, onOpenSearch = { search++ }) } } }
        idle()
        // Without onBack the screen shows no back button.
        rule.onNodeWithContentDescription("Назад").assertDoesNotExist()
        tap("Разместить"); tap("Смотреть")
        assertEquals(1 to 1, post to search)
        sc.onActivity { it.setContent { DrariVikTheme { PhilosophyScreen(onBack = { back++ }, onOpenPost = { post++ }, onOpenSearch = { search++ }) } } }
        idle()
        rule.onNodeWithText("Философия SWAP Life").assertExists()
        rule.onNodeWithContentDescription("Назад").performClick()
        tap("Разместить")
        // The counters carry over from the first composition, so post reaches 2 while search stays
        // at 1.
        assertEquals(Triple(1, 2, 1), Triple(back, post, search))
    }

    @Test
    fun videoGuideReadsManifestShowsCalloutsAndPlaysTheVoice() {
        // Each data source reports a 60-second duration with no preparation delay, so preparing
        // succeeds for any URL.
        ShadowMediaPlayer.setMediaInfoProvider { _: DataSource -> ShadowMediaPlayer.MediaInfo(60_000, 0) }
        val players = mutableListOf<ShadowMediaPlayer>()
        // Calls made in a state a real player refuses put it in ERROR, as a real one does.
        ShadowMediaPlayer.setCreateListener { _, shadow ->
            shadow.setInvalidStateBehavior(ShadowMediaPlayer.InvalidStateBehavior.EMULATE)
            // Every player created during the test is kept for the state checks below.
            players += shadow
        }
        launch { _, _ ->
            listOf("🇷🇺 RU", "🇬🇧 EN", "🇩🇪 DE", "🇰🇿 KK", "🇫🇷 FR").forEach { rule.onNodeWithText(it).assertExists() }
            click("🇬🇧 EN")
            click("▶ Открыть гибридную видео-инструкцию (EN)")
            rule.onNodeWithText("Tap “Post” and add photos of your item.").assertExists()
            // Moving to the next step replaces the earlier callout, so only the current step's
            // text remains.
            click("Find a swap")
            rule.onNodeWithText("Browse matches and mark the items you like.").assertExists()
            rule.onNodeWithText("Tap “Post” and add photos of your item.").assertDoesNotExist()
            // Robolectric's VideoView never reports itself prepared, so play is pressed: the local voice (R.raw.voice_en) starts.
            click("▶ Продолжить")
            assertTrue(players.any { it.state == ShadowMediaPlayer.State.STARTED })

            // French is voiced from the web host, which the stub serves.
            click("🇫🇷 FR")
            // Built from the stub root; waitUntil covers the time it takes for the remote voice to
            // start.
            val web = "${Stub.root}/videos/voices/fr.mp3"
            waitUntil { players.any { it.dataSource == DataSource.toDataSource(web) && it.state == ShadowMediaPlayer.State.STARTED } }
            // Confirms the stub really serves the file with HTTP 200.
            assertEquals(200, (URL(web).openConnection() as HttpURLConnection).responseCode)
            // Paused, then a local language: the voice stays paused.
            click("⏸ Пауза")
            click("🇷🇺 RU")
            idle()
            // Checking every collected player covers the web voice as well as any local one.
            assertTrue(players.none { it.state == ShadowMediaPlayer.State.STARTED })
        }
    }

    @Test
    fun roomsListShowsTypingAndOpensRoom() = launch { _, vm ->
        val id = vm.startOpportunityRoom(CatalogSeed.demoOpportunities().first())
        // Sets the typing flag directly on the mutable state, so the indicator is checked without
        // a partner event.
        vm._state.update { it.copy(typingRoomIds = setOf(id)) }
        idle()
        // single also asserts that exactly one room exists.
        val room = vm.state.value.rooms.single()
        rule.onNodeWithText("Комнаты переговоров (1)").assertExists()
        rule.onNodeWithText(room.partner.displayName).assertExists()
        rule.onNodeWithText("печатает…").assertExists()
        click(room.title)
        // The opened room shows terms version 1 with its location; substring matching allows the
        // text around it.
        rule.onNodeWithText("Условия v1: ${room.terms.location}", substring = true).assertExists()
    }

    @Test
    fun chatRoomSendsRewritesAndKeepsTerms() = launch { _, vm ->
        val id = openRoom(vm)
        fun room() = vm.state.value.rooms.first { it.id == id }
        val field = rule.onNode(hasSetTextAction()) // the composer, MainActivity's only text field
        field.performTextInput("скинь фото")
        // The rewrite replaces the typed text and offers a restore button; waitUntil covers the
        // server round trip before that button appears.
        click("✨ Сделать вежливо")
        waitUntil { rule.onAllNodes(hasText("↩ напечатанный текст")).fetchSemanticsNodes().isNotEmpty() }
        field.assertTextContains("Здравствуйте!", substring = true)
        // Restoring puts the typed text back, so the message sent next is the original one.
        click("↩ напечатанный текст")
        field.assertTextContains("скинь фото")
        click(iconButton(6)) // send
        // The last message must carry the typed text and the current user as sender.
        assertEquals("скинь фото" to vm.state.value.currentUser!!.id, room().messages.last().let { it.text to it.senderId })

        click(iconButton(3)) // terms dialog
        // The terms dialog's location field is found by its label, and confirming stores a new
        // terms version.
        rule.onNode(hasSetTextAction() and hasText("Место")).performTextReplacement("Safe Hub: Вокзал")
        rule.onNodeWithText("Новая версия").performClick()
        idle()
        assertEquals("Safe Hub: Вокзал", room().terms.location)

        // Each exchange step writes to the room terms: sent, then the disputed status, then
        // received, which opens the review dialog for the partner.
        click("Отправил")
        assertTrue(room().terms.mySent)
        click("Спор")
        assertEquals("DISPUTED", room().terms.exchangeStatus)
        click("Получил и оставить отзыв")
        assertTrue(room().terms.myReceived)
        rule.onNodeWithText("Отзыв о ${room().partner.displayName}").assertExists()
        // Submitting the review closes its dialog.
        rule.onNodeWithText("Отправить").performClick()
        idle()
        rule.onNodeWithText("Отзыв о ${room().partner.displayName}").assertDoesNotExist()
    }

    @Test
    fun offerCardAnswersIncomingPendingOffer() = launch { _, vm ->
        val offer = vm.state.value.offers.first { it.direction == "INCOMING" && it.status == "PENDING" }
        // After acceptance, both answer buttons disappear from the card.
        click("Принять")
        assertEquals("ACCEPTED", vm.state.value.offers.first { it.id == offer.id }.status)
        rule.onNodeWithText("Принять").assertDoesNotExist()
        rule.onNodeWithText("Торг").assertDoesNotExist()
    }

    @Test
    fun myItemsActionsReachViewModel() = launch { _, vm ->
        vm.updateDraft { it.copy(title = "Ремонт часов", isCustomUnusualService = true, customServiceDescription = "Чиню механические часы любых марок") }
        vm.publishDraft {}
        idle()
        fun status() = vm.state.value.items.first { it.title == "Ремонт часов" }.status
        assertEquals("PENDING_STRICT_MODERATION", status())
        // The extra actions, including the test-only approval, sit behind this button.
        click("Ещё")
        click("Одобрить (тест)")
        assertEquals("ACTIVE", status())
        click("Пауза")
        assertEquals("PAUSED", status())
        click("Продлить 30д")
        assertEquals("\u041f\u0440\u043e\u0434\u043b\u0435\u043d\u043e +30 \u0434\u043d.", status())
        click("Архив")
        assertEquals("ARCHIVED", status())
    }

    @Test
    fun themeLightDarkAndSystem() = launch { sc, _ ->
        val bg = arrayOfNulls<Color>(3)
        sc.onActivity {
            it.setContent {
                // All modes are composed at once, each writing its background into the slot for
                // its ordinal, so the ThemeMode entry order decides which slot is which.
                ThemeMode.entries.forEach { m -> DrariVikTheme(m) { bg[m.ordinal] = MaterialTheme.colorScheme.background } }
            }
        }
        idle()
        // The names follow the entry order this test expects; the non-null assertion fails if a
        // mode did not compose.
        val (light, dark, system) = bg.map { it!! }
        assertNotEquals(light, dark)
        // Dark must be darker by luminance, not merely different.
        assertTrue(dark.luminance() < light.luminance())
        assertEquals(light, system) // the test device is not in night mode
    }
}

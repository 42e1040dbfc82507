/*
 * Launches the activity against Stub's server and waits until the state reports serverOnline. It
 * then checks that every section title and a marker text from each section's screen exists. Next
 * it drives toasts through publishDraft: first a refused draft with no title, then a titled one
 * whose item must appear. After each toast it asserts toastMessage is null, which shows the
 * activity's effect cleared it.
 */
package com.drarivik.app

import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.lifecycle.ViewModelProvider
import androidx.test.core.app.ActivityScenario
import com.drarivik.app.network.SwapPrefs
import com.drarivik.app.ui.AccountSection
import com.drarivik.app.ui.SwapViewModel
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowLooper
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    @get:Rule val rule = createEmptyComposeRule()

    @Test
    fun startsWithEverySectionAndShowsToasts() {
        SwapPrefs(app()).apiBaseUrl = Stub.apiBaseUrl
        ActivityScenario.launch(MainActivity::class.java).use { sc ->
            lateinit var vm: SwapViewModel
            // ViewModelProvider on the activity uses the same store and default factory as
            // viewModels(), so vm is the instance the screen observes.
            sc.onActivity { vm = ViewModelProvider(it)[SwapViewModel::class.java] }
            waitUntil { vm.state.value.serverOnline }
            rule.waitForIdle()
            for (s in listOf(AccountSection.MY_ITEMS, AccountSection.OFFERS, AccountSection.PHILOSOPHY, AccountSection.INFO)) {
                rule.onNodeWithText(s.title).assertExists()
            }
            rule.onNodeWithText("Чаты").assertExists()
            // Each section's screen: offers, philosophy, the video guide, the rooms list.
            rule.onNodeWithText("Входящее от ${vm.state.value.offers.first().counterpart.displayName}").assertExists()
            rule.onNodeWithText("Три главные ценности").assertExists()
            rule.onNodeWithText("🎬 Гибридная видео-инструкция SWAP Life").assertExists()
            rule.onNodeWithText("Комнаты переговоров (0)").assertExists()

            // A toast the ViewModel sets (here through a refused publish) is shown, then cleared.
            vm.publishDraft {}
            // Runs the pending main-thread work so the LaunchedEffect shows the toast and clears
            // the message before the assertions.
            ShadowLooper.idleMainLooper()
            rule.waitForIdle()
            // The draft title is still empty at this point, which is shorter than 3 characters, so
            // the publish is refused.
            assertEquals("Укажите понятный заголовок (от 3 символов)", ShadowToast.getTextOfLatestToast())
            assertNull(vm.state.value.toastMessage)

            // MY_ITEMS shows the current user's items: a published one appears there.
            vm.updateDraft { it.copy(title = "Велосипед Stels") }
            // "Велосипед Stels" has 15 characters, so this time the title check passes.
            vm.publishDraft {}
            ShadowLooper.idleMainLooper()
            rule.waitForIdle()
            rule.onNodeWithText("Велосипед Stels").assertExists()
            // ShadowToast reports the newest toast, so this is the publish message and not the
            // earlier refusal.
            assertEquals("Объявление опубликовано в каталоге 🎉", ShadowToast.getTextOfLatestToast())
            assertNull(vm.state.value.toastMessage)
        }
    }
}

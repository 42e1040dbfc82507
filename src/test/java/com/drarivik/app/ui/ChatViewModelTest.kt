/*
 * Tests chat rooms, exchange terms and steps, the AI assistant, local notifications, help bubbles
 * and toasts on a ViewModel from newViewModel(). Most calls act on state at once, so the tests
 * read state right after each call; only the assistant reply is awaited. Robolectric's shadow
 * application grants or denies POST_NOTIFICATIONS. The shadow NotificationManager shows which
 * notifications reached the system, as opposed to only the in-app list.
 */
package com.drarivik.app.ui

import android.Manifest
import android.app.Notification
import android.app.NotificationManager
import android.content.Context
import android.content.Intent
import android.provider.CalendarContract
import com.drarivik.app.app
import com.drarivik.app.data.CatalogSeed
import com.drarivik.app.model.ChatRoom
import com.drarivik.app.newViewModel
import com.drarivik.app.waitUntil
import kotlinx.coroutines.flow.update
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** Chat, exchange terms, AI assistant, local notifications, help bubbles and toasts. */
@RunWith(RobolectricTestRunner::class)
class ChatViewModelTest {

    /**
     * Reads every notification posted to the shadow NotificationManager, including earlier ones.
     */
    private fun systemNotifications(): List<Notification> =
        shadowOf(app().getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager).allNotifications

    /**
     * Throws if no room has that id, so a missing room fails the test at once.
     */
    private fun SwapViewModel.room(id: String): ChatRoom = state.value.rooms.first { it.id == id }

    @Test
    fun sendingMessagesSkipsBlankTextSendsAttachmentsAndResetsUnread() {
        val vm = newViewModel()
        // Opening a room from an opportunity leaves one opening message in it.
        val roomId = vm.startOpportunityRoom(CatalogSeed.demoOpportunities()[0])
        // Writes state directly to seed an unread count of 3, so the test can see that sending
        // resets it.
        vm._state.update { s -> s.copy(rooms = s.rooms.map { it.copy(unreadCount = 3) }) }

        // Blank text sends nothing and leaves the unread count alone.
        vm.sendChatMessage(roomId, "   ")
        assertEquals(1, vm.room(roomId).messages.size)
        assertEquals(3, vm.room(roomId).unreadCount)

        // The text is trimmed, an auto-translation prefixed with [EN auto] is attached, and
        // isVoice marks the message as transcribed.
        vm.sendChatMessage(roomId, "  Когда удобно?  ", isVoice = true)
        var room = vm.room(roomId)
        val text = room.messages.last()
        assertEquals("Когда удобно?", text.text)
        assertEquals("[EN auto] Когда удобно?", text.translatedText)
        assertTrue(text.isVoiceTranscribed)
        assertEquals(vm.state.value.currentUser!!.id, text.senderId)
        assertEquals("Когда удобно?", room.lastMessage)
        assertEquals(0, room.unreadCount)

        // With empty text, an attachment still sends, using placeholder text and the image kind.
        vm.sendChatMessage(roomId, "", attachmentUrl = "https://cdn.example/p.webp")
        room = vm.room(roomId)
        val photo = room.messages.last()
        assertEquals("📷 Вложение отправлено", photo.text)
        assertEquals("https://cdn.example/p.webp", photo.attachmentUrl)
        assertEquals("image", photo.attachmentKind)
        assertEquals(3, room.messages.size)
        assertEquals("📷 Вложение отправлено", room.lastMessage)
    }

    @Test
    fun termsStepsAndCalendar() {
        shadowOf(app()).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)
        val vm = newViewModel()
        val roomId = vm.startOpportunityRoom(CatalogSeed.demoOpportunities()[1])
        // Arguments: location, time, delivery method, cash delta. Two updates bring version to 3,
        // and the later values replace the earlier ones.
        vm.updateExchangeTerms(roomId, "Safe Hub Абая 10", "Пт, 19:00", "POST", "10 EUR")
        vm.updateExchangeTerms(roomId, "Safe Hub Абая 12", "Сб, 12:00", "MEETUP", "0 EUR")
        var terms = vm.room(roomId).terms
        assertEquals(3, terms.version)
        assertTrue(terms.myConfirmed)
        assertEquals(listOf("Safe Hub Абая 12", "Сб, 12:00", "MEETUP", "0 EUR"), listOf(terms.location, terms.meetAt, terms.deliveryMethod, terms.cashDelta))

        // SENT moves the exchange to IN_TRANSIT and stores the tracking number, but posts no
        // notification.
        vm.markExchangeStep(roomId, "SENT", "TRK-42")
        terms = vm.room(roomId).terms
        assertTrue(terms.mySent)
        assertEquals("IN_TRANSIT", terms.exchangeStatus)
        assertEquals("TRK-42", terms.trackingNumber)
        assertTrue(vm.state.value.notifications.isEmpty())

        // RECEIVED completes the exchange. Permission was granted at the start, so the completion
        // notice appears both in state and in the system.
        vm.markExchangeStep(roomId, "RECEIVED")
        terms = vm.room(roomId).terms
        assertTrue(terms.myReceived)
        assertEquals("COMPLETED", terms.exchangeStatus)
        assertEquals("Обмен успешно завершён! Оцените участника ⭐", vm.state.value.toastMessage)
        assertEquals("Сделка завершена ⭐", vm.state.value.notifications.single().title)
        assertEquals("Сделка завершена ⭐", systemNotifications().single().extras.getString(Notification.EXTRA_TITLE))

        // A dispute can still be opened after completion.
        vm.markExchangeStep(roomId, "DISPUTE")
        assertEquals("DISPUTED", vm.room(roomId).terms.exchangeStatus)
        assertEquals("Спор открыт — служба защиты SWAP Life подключена 🛡️", vm.state.value.toastMessage)

        val room = vm.room(roomId)
        val intent = vm.createCalendarIntent(room)
        assertEquals(Intent.ACTION_INSERT, intent.action)
        assertEquals(CalendarContract.Events.CONTENT_URI, intent.data)
        assertEquals("SWAP Life Встреча: ${room.title}", intent.getStringExtra(CalendarContract.Events.TITLE))
        assertEquals("Safe Hub Абая 12", intent.getStringExtra(CalendarContract.Events.EVENT_LOCATION))
        assertTrue(intent.getStringExtra(CalendarContract.Events.DESCRIPTION)!!.contains(room.partner.displayName))
        // The start must lie in the future, and the end is exactly one hour later: begin +
        // 3,600,000 ms.
        val begin = intent.getLongExtra(CalendarContract.EXTRA_EVENT_BEGIN_TIME, 0)
        assertTrue(begin > System.currentTimeMillis())
        assertEquals(begin + 60 * 60 * 1000, intent.getLongExtra(CalendarContract.EXTRA_EVENT_END_TIME, 0))
    }

    @Test
    fun assistantAnswersWithTheLocalReplyWhenTheServerHasNone() {
        val vm = newViewModel()
        vm.setAiDialogOpen(true)
        assertTrue(vm.state.value.aiAssistantOpen)
        val greeting = vm.state.value.aiMessages
        // A blank question adds nothing to the conversation.
        vm.askAi("   ")
        assertEquals(greeting, vm.state.value.aiMessages)

        vm.askAi("  Как оценить цену гитары?  ", "Гитара")
        // The reply may come at once when the server answers fast; the prompt always goes first.
        waitUntil { vm.state.value.aiMessages.size == greeting.size + 2 }
        // Expects the trimmed prompt as a user message (true), then the local reply as a non-user
        // message (false), built from the same prompt and item title.
        assertEquals(
            greeting + (true to "Как оценить цену гитары?") + (false to vm.api.localAiHelperReply("Как оценить цену гитары?", "Гитара")),
            vm.state.value.aiMessages,
        )
        vm.setAiDialogOpen(false)
        assertFalse(vm.state.value.aiAssistantOpen)
    }

    @Test
    fun notificationsHelpBubblesAndToasts() {
        val vm = newViewModel()
        // Permission is denied, yet the notification still enters the in-app list with the default
        // type SYSTEM; nothing reaches the system.
        shadowOf(app()).denyPermissions(Manifest.permission.POST_NOTIFICATIONS)
        vm.postLocalNotification("Без разрешения", "Тихо")
        assertEquals("Без разрешения", vm.state.value.notifications.single().title)
        assertTrue(systemNotifications().isEmpty())

        shadowOf(app()).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)
        // A 2 ms pause gives the second notification a later timestamp, so it sorts first in the
        // list.
        Thread.sleep(2)
        vm.postLocalNotification("Новое совпадение", "Тимур ищет перфоратор", "OPPORTUNITY")
        val n = vm.state.value.notifications
        assertEquals(listOf("Новое совпадение", "Без разрешения"), n.map { it.title })
        assertEquals(listOf("OPPORTUNITY", "SYSTEM"), n.map { it.type })
        val sys = systemNotifications().single()
        assertEquals("Новое совпадение", sys.extras.getString(Notification.EXTRA_TITLE))
        assertEquals("Тимур ищет перфоратор", sys.extras.getCharSequence(Notification.EXTRA_TEXT).toString())

        assertFalse(vm.state.value.helpBubblesEnabled)
        // Turns help bubbles on. Dismissing the same step twice keeps a single entry.
        vm.toggleComicHelp()
        vm.dismissComicHelpStep("post")
        vm.dismissComicHelpStep("post")
        assertEquals(setOf("post"), vm.state.value.dismissedHelpSteps)
        // Turning help off keeps the dismissed steps; turning it on again clears them.
        vm.toggleComicHelp()
        assertFalse(vm.state.value.helpBubblesEnabled)
        assertEquals(setOf("post"), vm.state.value.dismissedHelpSteps)
        vm.toggleComicHelp()
        assertTrue(vm.state.value.helpBubblesEnabled)
        assertTrue(vm.state.value.dismissedHelpSteps.isEmpty())

        vm.showToast("Готово")
        assertEquals("Готово", vm.state.value.toastMessage)
        vm.clearToast()
        assertNull(vm.state.value.toastMessage)
    }
}

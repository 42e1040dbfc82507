/*
 * Tests the live socket path end to end. Accounts are registered on Stub over HTTP, a
 * SwapViewModel signs in and its socket connects, and the partner acts through Stub's HTTP
 * endpoints or through its own socket.io client. The notification endpoint answers with how many
 * of a user's sockets received the message, so notify(token) == 1 is the probe that the
 * ViewModel's socket is connected and == 0 that it is closed. Each test creates fresh accounts
 * from the nanosecond clock so that runs do not collide, and logs out to drop the connection.
 */
package com.drarivik.app.network

import android.Manifest
import android.app.Notification
import android.app.NotificationManager
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.ViewModelStore
import com.drarivik.app.Stub
import com.drarivik.app.app
import com.drarivik.app.data.CatalogSeed
import com.drarivik.app.newViewModel
import com.drarivik.app.ui.SwapViewModel
import com.drarivik.app.waitUntil
import io.socket.client.Ack
import io.socket.client.IO
import io.socket.client.Socket
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** Realtime: SwapSocketManager as SwapViewModel joins it, the partner's side played on the stub. */
@RunWith(RobolectricTestRunner::class)
class RealtimeTest {
    private val pw = "pass1234"

    /**
     * The last nine digits of the nanosecond clock keep logins short and distinct between calls.
     */
    private fun uid() = System.nanoTime().toString().takeLast(9)

    /** A new account on the stub: its login and access token. */
    private fun account(): Pair<String, String> {
        val login = "rt${uid()}"
        val r = Stub.post("/api/v1/auth/register", """{"login":"$login","password":"$pw"}""")
        // Registration answers with a tokens object; only the access token is needed.
        return login to r.getAsJsonObject("tokens").get("accessToken").asString
    }

    private fun SwapViewModel.signIn(login: String) {
        var ok = false
        // login answers through a callback on its own schedule, so the flag is polled until it is
        // set.
        login(login, pw) { success, _ -> ok = success }
        waitUntil { ok }
    }

    /** Sends a notification to [token]'s user; gives how many of that user's sockets got it. */
    private fun notify(token: String, title: String = "probe") =
        Stub.post("/api/v1/notifications", """{"title":"$title","body":"Есть предложение","type":"DEAL"}""", token)
            .get("delivered").asInt

    /**
     * Posts over HTTP with the partner's token, as the partner would.
     */
    private fun partnerSays(roomId: String, text: String, token: String) {
        Stub.post("/api/v1/rooms/$roomId/messages", """{"body":"$text"}""", token)
    }

    /**
     * first throws if the room is not in state, which fails the test at that point.
     */
    private fun SwapViewModel.room(id: String) = state.value.rooms.first { it.id == id }

    private data class Session(val vm: SwapViewModel, val token: String, val partnerToken: String, val roomId: String)

    /** A signed-in ViewModel whose socket is connected, its token, a partner's token and a room with that partner. */
    private fun signedInWithRoom(): Session {
        /**
         * This account's token is not used: the ViewModel signs in with login and password and
         * stores its own token in SwapPrefs.
         */
        val (login, _) = account()
        val (_, partnerToken) = account()
        val vm = newViewModel()
        vm.signIn(login)
        val token = SwapPrefs(app()).accessToken!!
        /**
         * Waiting until the socket is connected before opening the room means events sent
         * afterwards cannot arrive before the connection exists.
         */
        waitUntil { notify(token) == 1 }
        /**
         * startOpportunityRoom returns the id of the room it opens with the demo opportunity.
         */
        return Session(vm, token, partnerToken, vm.startOpportunityRoom(CatalogSeed.demoOpportunities()[0]))
    }

    @Test
    fun afterLoginPartnerMessagesAndNotificationsLandInState() {
        // With the permission granted, the shadow NotificationManager records the system
        // notification checked below.
        shadowOf(app()).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)
        val (login, _) = account()
        val (partner, partnerToken) = account()
        val vm = newViewModel()
        vm.signIn(login)
        val token = SwapPrefs(app()).accessToken!!
        // The probe itself is the notification that must then show up in state with its title and
        // type.
        waitUntil { notify(token, "Новое совпадение") == 1 }
        waitUntil { vm.state.value.notifications.any { it.title == "Новое совпадение" && it.type == "DEAL" } }

        val roomId = vm.startOpportunityRoom(CatalogSeed.demoOpportunities()[0])
        val before = vm.room(roomId)
        partnerSays(roomId, "Когда удобно встретиться?", partnerToken)
        // A single partner message must raise the unread count by exactly one.
        waitUntil { vm.room(roomId).unreadCount == before.unreadCount + 1 }
        val room = vm.room(roomId)
        assertEquals("Когда удобно встретиться?", room.lastMessage)
        assertEquals(partner to "Когда удобно встретиться?", room.messages.last().let { it.senderName to it.text })
        // The notification is posted on the socket's thread right after the room update.
        waitUntil { vm.state.value.notifications.any { it.title == "Сообщение от $partner" && it.type == "NEW_MESSAGE" } }
        val nm = app().getSystemService(NotificationManager::class.java)
        waitUntil { shadowOf(nm).allNotifications.any { it.extras.getCharSequence(Notification.EXTRA_TITLE)?.toString() == "Сообщение от $partner" } }
        vm.logout()
    }

    @Test
    fun partnerTypingMarksTheRoomAndItsStopClearsIt() {
        val (vm, _, partnerToken, roomId) = signedInWithRoom()

        // The path must match the server's socket path, forceNew keeps this client off any shared
        // manager, and with reconnection off it stays down after disconnect.
        val partner = IO.socket(Stub.root, IO.Options().apply {
            path = "/api/socket.io"
            auth = mapOf("token" to partnerToken)
            forceNew = true
            reconnection = false
        })
        val joined = CountDownLatch(1)
        partner.on(Socket.EVENT_CONNECT) {
            // The join is confirmed by an ack, and the latch holds the test until the partner is
            // in the room.
            partner.emit("room:join", JSONObject().put("roomId", roomId), Ack { joined.countDown() })
        }
        partner.connect()
        try {
            assertTrue(joined.await(10, TimeUnit.SECONDS))
            // A typing flag of true marks the room in typingRoomIds, and false clears it.
            partner.emit("typing", JSONObject().put("roomId", roomId).put("typing", true))
            waitUntil { roomId in vm.state.value.typingRoomIds }
            partner.emit("typing", JSONObject().put("roomId", roomId).put("typing", false))
            waitUntil { roomId !in vm.state.value.typingRoomIds }

            // The other way: sending a message joins the room and clears the typing mark on the partner's side.
            val heard = CountDownLatch(1)
            // The listener is registered before sending, so the typing event caused by the send
            // cannot be missed.
            partner.on("typing") { args -> if ((args[0] as JSONObject).optString("roomId") == roomId) heard.countDown() }
            vm.sendChatMessage(roomId, "Договорились")
            assertTrue(heard.await(10, TimeUnit.SECONDS))
        } finally {
            partner.disconnect()
            vm.logout()
        }
    }

    @Test
    fun logoutAndOnClearedDisconnectAndNoTokenConnectsNothing() {
        val (vm, token, partnerToken, roomId) = signedInWithRoom()

        vm.logout()
        // Logout must close the socket, and zero deliveries confirms it.
        waitUntil { notify(token) == 0 }
        partnerSays(roomId, "Вы тут?", partnerToken)
        // The pause gives a late socket event time to arrive, so the check below can show that
        // nothing changed.
        Thread.sleep(300)
        waitUntil { vm.room(roomId).unreadCount == 0 && vm.room(roomId).messages.none { it.text == "Вы тут?" } }

        // After logout no token is stored: a new ViewModel connects nothing.
        newViewModel()
        // The pause gives a connection time to appear if one were started; zero deliveries shows
        // none was.
        Thread.sleep(300)
        assertEquals(0, notify(token))

        // A ViewModel that starts with a stored token connects; clearing its store (onCleared) disconnects it.
        SwapPrefs(app()).accessToken = token
        val store = ViewModelStore()
        // Built through a ViewModelStore, so that clearing the store runs onCleared as the
        // framework would.
        ViewModelProvider(store, ViewModelProvider.AndroidViewModelFactory(app()))[SwapViewModel::class.java]
        waitUntil { notify(token) == 1 }
        store.clear()
        waitUntil { notify(token) == 0 }
    }
}

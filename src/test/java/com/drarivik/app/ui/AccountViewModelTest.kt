/*
 * Exercises SwapViewModel's account flows against the Stub server under Robolectric: password and
 * SMS-code login, server and local registration, token refresh and logout, profile and
 * notification settings, and email verification. Each test gets a fresh ViewModel from vm(), which
 * points prefs at the stub and waits for the start-up search to finish. Callback-style methods are
 * driven through result(), which blocks until the callback fires. Tokens and locale are read back
 * through SwapPrefs, so the assertions see what the ViewModel persisted. The store is cleared
 * after every test.
 */
package com.drarivik.app.ui

import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.ViewModelStore
import com.drarivik.app.Stub
import com.drarivik.app.app
import com.drarivik.app.network.SwapPrefs
import com.drarivik.app.waitUntil
import com.google.gson.JsonParser
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class AccountViewModelTest {
    /**
     * Holds every ViewModel a test creates, so clear() can end them all after the test.
     */
    private val store = ViewModelStore()
    /**
     * A getter, so each read builds a new SwapPrefs over the application context instead of
     * keeping one instance.
     */
    private val prefs get() = SwapPrefs(app())
    /**
     * Login of the stub's seeded demo account; its password in these tests is demo1234.
     */
    private val demoPhone = "+77011234567"

    /**
     * The base URL is set before the ViewModel is built because its start-up load uses it. The
     * nanoTime key forces a new instance instead of reusing one from the store. Waiting for
     * isSearching to drop keeps the start-up load from racing the test.
     */
    private fun vm(): SwapViewModel {
        prefs.apiBaseUrl = Stub.apiBaseUrl
        val vm = ViewModelProvider(store, ViewModelProvider.AndroidViewModelFactory(app()))
            .get("vm${System.nanoTime()}", SwapViewModel::class.java)
        waitUntil { !vm.state.value.isSearching }
        return vm
    }

    /**
     * Yields an 11-digit login such as 87021234567, so registrations from different tests and runs
     * rarely collide on the stub.
     */
    private fun phone() = "8702" + (1_000_000..9_999_999).random()

    /** Runs [call] and waits for the (ok, message) it hands to its callback. */
    private fun <M> result(call: ((Boolean, M) -> Unit) -> Unit): Pair<Boolean, M> {
        // Stays null until the callback runs; waitUntil polls it, so a call that never calls back
        // is left to waitUntil to end.
        var r: Pair<Boolean, M>? = null
        call { ok, msg -> r = ok to msg }
        waitUntil { r != null }
        return r!!
    }

    /**
     * Arguments in order: name, login, email, city, country, locale, referral, password, callback.
     * Email, city and referral are empty, and the callback makes this a server registration.
     */
    private fun register(vm: SwapViewModel, login: String) = result<String> {
        vm.registerUser("Регина", login, "", "", "KZ", "en", "", "pass1234", it)
    }

    @After fun clear() = store.clear()

    @Test fun passwordLoginStoresTokensAndConnectsSocket() {
        val vm = vm()
        // A wrong password must fail with the login error and leave no access token behind.
        assertEquals(false to "Неверный логин или пароль", result<String?> { vm.login(demoPhone, "wrong-pass", it) })
        assertNull(prefs.accessToken)

        assertEquals(true to "Вход выполнен", result<String?> { vm.login(demoPhone, "demo1234", it) })
        assertEquals("u-demo", vm.state.value.currentUser?.id)
        val token = prefs.accessToken!!
        assertNotNull(prefs.refreshToken)
        // The socket joined with the stored token: a notification for this user reaches the state.
        waitUntil { Stub.post("/api/v1/notifications", """{"title":"ping"}""", token)["delivered"].asInt > 0 }
        waitUntil { vm.state.value.notifications.any { it.title == "ping" } }
    }

    @Test fun smsCodeLogin() {
        val vm = vm()
        val phone = phone()
        // Creates the account straight on the stub, so sendOtp targets a login that already
        // exists.
        Stub.post("/api/v1/auth/register", """{"login":"$phone","password":"pass1234","displayName":"Смс"}""")
        var sent: String? = null
        vm.sendOtp(phone) { sent = it }
        waitUntil { sent != null }
        assertEquals("Код отправлен на $phone", sent)
        // A made-up code is rejected before Stub.lastCode supplies the one the stub really sent.
        assertEquals(false, result<String> { vm.loginWithOtp(phone, "12345", it) }.first)
        assertEquals(true to "Вход выполнен", result<String> { vm.loginWithOtp(phone, Stub.lastCode(phone), it) })
        assertEquals(phone to "Смс", vm.state.value.currentUser?.let { it.phone to it.displayName })
        assertNotNull(prefs.accessToken)
    }

    @Test fun registrationOnServerLocallyWithReferralAndDuplicate() {
        val vm = vm()
        val login = phone()
        assertEquals(true to "Аккаунт создан!", register(vm, login))
        val user = vm.state.value.currentUser!!
        assertEquals(listOf(login, "Регина", "en"), listOf(user.phone, user.displayName, prefs.locale))
        assertNotNull(prefs.accessToken)
        // Registering the same login a second time must be refused as a duplicate.
        assertEquals(false to "Пользователь с таким логином или номером телефона уже зарегистрирован", register(vm, login))

        // No callback here, and the assertions show a local account: an id starting with user-, an
        // email trimmed and lowercased, a default city, EUR for DE, and the FRIEND referral
        // raising the slot limit to 33 with 3 top days.
        vm.registerUser("Лена", "+491701234567", " Lena@Mail.COM ", "", "DE", "de", "FRIEND", "123")
        val local = vm.state.value.currentUser!!
        assertTrue(local.id.startsWith("user-"))
        assertEquals(listOf("lena@mail.com", "Алматы", "EUR", "33", "3"),
            listOf(local.email, local.city, local.preferredCurrency, "${local.activeItemsLimit}", "${local.bonusTopDays}"))
        assertEquals("Добро пожаловать! Бонус +3 слота и 3 дня ТОП активирован", vm.state.value.toastMessage)
        // An empty name falls back to the default display name, KZ gives KZT, and no referral
        // leaves 30 slots and 0 top days. The locale and country also land in prefs.
        vm.registerUser("", "+77051234567", "", "Астана", "KZ", "kk", "", "")
        val plain = vm.state.value.currentUser!!
        assertEquals(listOf("Новый участник SWAP Life", "KZT", "30", "0"),
            listOf(plain.displayName, plain.preferredCurrency, "${plain.activeItemsLimit}", "${plain.bonusTopDays}"))
        assertEquals("kk" to "KZ", prefs.locale to prefs.countryCode)
    }

    @Test fun expiredAccessTokenIsRefreshedAndLogoutClearsTokens() {
        val vm = vm()
        assertEquals(true, result<String?> { vm.login(demoPhone, "demo1234", it) }.first)
        // Kept so the test can check that both tokens were rotated by the refresh.
        val (access, refresh) = prefs.accessToken!! to prefs.refreshToken!!
        // Marks the access token expired on the stub, so the next request gets a 401 and must
        // refresh.
        Stub.post("/_stub/expire-token", """{"token":"$access"}""")
        vm.runSearch("iPhone")
        // srv-item-2 comes only from the server, so seeing it proves the search succeeded after
        // the refresh.
        waitUntil { vm.state.value.items.map { it.id } == listOf("srv-item-2") }
        assertNotEquals(access, prefs.accessToken)
        assertNotEquals(refresh, prefs.refreshToken)

        // With the refresh token spent too, the 401 stands and the search falls back offline.
        Stub.post("/_stub/expire-token", """{"token":"${prefs.accessToken}"}""")
        Stub.post("/_stub/expire-token", """{"token":"${prefs.refreshToken}"}""")
        vm.runSearch("ThinkPad")
        // serverOnline turning false shows the search fell back to offline data.
        waitUntil { !vm.state.value.serverOnline }

        vm.logout()
        assertNull(vm.state.value.currentUser)
        assertEquals(null to null, prefs.accessToken to prefs.refreshToken)
        assertEquals("Вы вышли из аккаунта", vm.state.value.toastMessage)
    }

    @Test fun profileNotificationsSessionsAndExport() {
        val vm = vm()
        // Arguments: name, city, country, locale. The country is mirrored into state and prefs,
        // and the locale into prefs.
        vm.updateProfile("Иван", "Берлин", "DE", "de")
        val u = vm.state.value.currentUser!!
        assertEquals(listOf("Иван", "Берлин", "DE", "de"), listOf(u.displayName, u.city, u.country, u.locale))
        assertEquals(listOf("DE", "DE", "de"), listOf(vm.state.value.countryCode, prefs.countryCode, prefs.locale))

        // A blank email is expected to come back as null. The about text is kept in
        // state.userAbout, and the last argument lands in chatLang.
        vm.updateProfileFull("Иван П.", " ", "Меняю книги", "Вена", "AT", "en")
        val full = vm.state.value.currentUser!!
        assertEquals(listOf("Иван П.", null, "Вена", "AT", "en"), listOf(full.displayName, full.email, full.city, full.country, full.chatLang))
        assertEquals("Меняю книги" to "AT", vm.state.value.userAbout to vm.state.value.countryCode)

        // Each call flips one channel from its default: OFFER telegram ends true and OFFER push
        // ends false. The unknown NEW_TYPE gets an entry created with email true.
        vm.toggleNotifPref("OFFER", "telegram")
        vm.toggleNotifPref("OFFER", "push")
        vm.toggleNotifPref("NEW_TYPE", "email")
        val np = vm.state.value.notifPrefs
        assertEquals(listOf(true, false, true), listOf(np["OFFER"]!!["telegram"], np["OFFER"]!!["push"], np["NEW_TYPE"]!!["email"]))

        // Only the current device's session is expected to remain.
        vm.revokeOtherSessions()
        assertEquals(listOf("Текущий Android-телефон · Активна сейчас"), vm.state.value.sessions)

        // One favourite, so the export reports favoritesCount 1.
        vm.toggleFavorite("item-101")
        val json = JsonParser.parseString(vm.buildExportDataJson()).asJsonObject
        assertEquals("Иван П.", json.getAsJsonObject("user")["displayName"].asString)
        assertEquals("Меняю книги", json["about"].asString)
        assertEquals(1, json["favoritesCount"].asInt)
    }

    @Test fun emailCodeRequestConfirmAndVerify() {
        val vm = vm()
        register(vm, phone())
        val first = "first${System.nanoTime()}@swap.example"
        assertEquals(true to "Код подтверждения отправлен на $first",
            result<String> { vm.requestEmailVerifyCode("  ${first.uppercase()} ", it) })
        assertEquals(false to "Неверный или просроченный код", result<String> { vm.confirmEmailVerifyCode(first, "12345", it) })
        assertEquals(true to "Email подтверждён ✓", result<String> { vm.confirmEmailVerifyCode(first, Stub.lastCode(first), it) })

        val second = "second${System.nanoTime()}@swap.example"
        result<String> { vm.requestEmailVerifyCode(second, it) }
        var r: Pair<Boolean, String>? = null
        // verifyEmailCode is a suspend function, so runBlocking runs it and r is read once it
        // returns.
        runBlocking { vm.verifyEmailCode(second, "12345") { ok, msg -> r = ok to msg } }
        assertEquals(false, r?.first)
        // A failed verification must leave the user's email unset.
        assertNull(vm.state.value.currentUser?.email)
        // The padded, uppercased address is normalised to match the one the code was sent to.
        runBlocking { vm.verifyEmailCode(" ${second.uppercase()}", Stub.lastCode(second)) { ok, msg -> r = ok to msg } }
        assertEquals(true to "Email подтверждён ✓", r)
        assertEquals(second, vm.state.value.currentUser?.email)
    }
}

package com.drarivik.app.network

import com.drarivik.app.Stub
import com.drarivik.app.app
import com.drarivik.app.data.TextPolishHelper
import com.drarivik.app.model.ItemCard
import com.drarivik.app.network.registerAccount as registerAccountExt
import com.drarivik.app.network.rewritePoliteText as rewritePoliteTextExt
import com.drarivik.app.network.translateDynamic as translateDynamicExt
import java.io.File
import kotlinx.coroutines.runBlocking
import okhttp3.OkHttpClient
import okhttp3.Request
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** SwapApiClient and the network / *Request.kt extensions against the stub server. */
@RunWith(RobolectricTestRunner::class)
class SwapApiClientTest {
    private val pw = "pass1234"
    /**
     * The exact text the client gives when it cannot reach the server at all.
     */
    private val unreachable = "Просим прощения, ведутся технические работы или нет связи с сервером. Проверьте интернет и попробуйте чуть позже."

    private fun uid() = System.nanoTime().toString().takeLast(9)

    /**
     * Each client starts logged out at the given base URL. The prefs are stored through the app
     * context, so a later client reconfigures the earlier ones too.
     */
    private fun client(base: String = Stub.apiBaseUrl) =
        SwapApiClient(SwapPrefs(app()).apply { apiBaseUrl = base; clearAuth() })

    /** A client holding the tokens of a new account (member registerAccount). */
    private suspend fun signedIn(): SwapApiClient = client().also {
        // getOrThrow fails the test if registration fails; on success the client keeps the new
        // tokens.
        it.registerAccount("77${uid()}", pw, "Тест", null, "KZ", "ru").getOrThrow()
    }

    private fun download(url: String): ByteArray =
        OkHttpClient().newCall(Request.Builder().url(url).build()).execute().use { it.body!!.bytes() }

    @Test
    fun searchItemsLiveAndAnEmptyAnswerFallsBack() = runBlocking {
        // A live answer is flagged fromLiveServer, and Stub holds one iPhone item.
        val live = client().searchItems(query = "iPhone", country = "WORLD")
        assertTrue(live is ApiOutcome.Success && live.fromLiveServer)
        val card = (live as ApiOutcome.Success).data.single()
        // The amount arrives as a string with two decimals.
        assertEquals("srv-item-2" to "420.00", card.id to card.exchangeValue.amount)
        // A live answer without items goes to the (here empty) local fallback.
        assertEquals(ApiOutcome.OfflineFallback(emptyList<ItemCard>(), "HTTP 200"), client().searchItems(query = "граммофон"))
    }

    @Test
    fun errorsGiveTheServerMessageOrTheClientText() = runBlocking {
        val api = client()
        val phone = "77${uid()}"
        // The first registration must succeed, so that repeating it with the same phone gets the
        // server's 409 message.
        api.registerAccount(phone, pw, "Тест", null, "KZ", "ru").getOrThrow()
        // Server messages: 409 and 400 through the member registerAccount, 400 from the e-mail confirm.
        assertEquals("Пользователь с таким логином или номером телефона уже зарегистрирован",
            api.registerAccount(phone, pw, "Тест", null, "KZ", "ru").exceptionOrNull()?.message)
        assertEquals("Пароль должен быть не короче 4 символов",
            api.registerAccount("77${uid()}", "abc", "Тест", null, "KZ", "ru").exceptionOrNull()?.message)
        // The e-mail calls answer with a success flag and a message text, not a Result.
        assertEquals(false to "Неверный или просроченный код", api.confirmEmailVerifyCode("x${uid()}@swap.example", "000000"))
        // Without a token the server's 401 message is passed on.
        api.prefs.clearAuth()
        // With auth cleared, the server's 401 message is passed through.
        assertEquals(false to "Требуется авторизация", api.requestEmailVerifyCode("y${uid()}@swap.example"))
        // The OTP calls ignore the server's body and give their own texts.
        assertEquals("OTP error 400", api.sendOtp("12", "LOGIN").exceptionOrNull()?.message)
        // The verify call uses its own text too, whatever the server body says.
        assertEquals("OTP verify error 400", api.loginWithOtp(phone, "000000").exceptionOrNull()?.message)

        // No server: the client's own texts.
        val off = client(Stub.OFFLINE_URL)
        assertEquals(unreachable, off.loginWithPassword(phone, pw).exceptionOrNull()?.message)
        // The member registerAccount has its own offline text, which differs from the one the
        // extension and the other calls use.
        assertEquals("Просим прощения, ведутся технические работы. Попробуйте чуть позже.",
            off.registerAccount(phone, pw, "Тест", null, "KZ", "ru").exceptionOrNull()?.message)
        assertEquals(unreachable, off.registerAccountExt("ru", phone, pw, "Тест", "KZ", "").exceptionOrNull()?.message)
        // Offline, the e-mail request reports failure only through the flag.
        assertFalse(off.requestEmailVerifyCode("z@swap.example").first)
    }

    @Test
    fun uploadImageFileAndAvatarServeTheBytes() = runBlocking {
        val api = signedIn()
        val bytes = ByteArray(3000) { (it * 7).toByte() }
        val file = File.createTempFile("photo", ".webp").apply { writeBytes(bytes) }
        // The upload goes through a presign step and returns a URL on Stub's root, which must
        // serve the same bytes back.
        val ref = api.uploadImageFile(file).getOrThrow()
        assertTrue(ref.url.startsWith(Stub.root))
        assertArrayEquals(bytes, download(ref.url))
        val avatarBytes = bytes.reversedArray()
        // uploadAvatar returns the served URL as a string, and the reversed bytes make it distinct
        // from the first upload.
        assertArrayEquals(avatarBytes, download(api.uploadAvatar(avatarBytes)!!))

        api.prefs.clearAuth()
        // With no token the presign step gets a 401, and its status appears in the message.
        assertEquals("Presign failed 401", api.uploadImageFile(file).exceptionOrNull()?.message)
        // The avatar upload reports failure as null rather than as an error text.
        assertNull(api.uploadAvatar(bytes))
    }

    @Test
    fun holidayThemeTranslationLookupAndOnDeviceFallbacks() = runBlocking {
        val api = client()
        // The theme comes as a code with an optional title: Germany has both, Poland only a code,
        // and Kazakhstan has none.
        assertEquals("OKTOBERFEST" to "Oktoberfest-Tauschmarkt", api.fetchHolidayTheme("DE"))
        assertEquals("BLACK_FRIDAY" to null, api.fetchHolidayTheme("PL"))
        assertEquals("NONE" to null, api.fetchHolidayTheme("KZ"))

        val texts = mapOf("hi" to "Привет", "bye" to "Пока")
        // The member takes the language first and the extension takes the texts first; each
        // translated value carries the target language as a prefix.
        assertEquals(mapOf("hi" to "[en] Привет", "bye" to "[en] Пока"), api.translateDynamic("en", texts))
        assertEquals(mapOf("hi" to "[de] Привет", "bye" to "[de] Пока"), api.translateDynamicExt(texts, "de"))
        // With RU as the target, the result is an empty map.
        assertEquals(emptyMap<String, String>(), api.translateDynamicExt(texts, "RU"))

        val hit = api.lookupItemSpecsOnline("iPhone 13")!!
        assertTrue(hit.found)
        // A hit carries the brand, the model, a price range and four specs.
        assertEquals(listOf("Apple", "iPhone 13", "420 EUR"), listOf(hit.brand, hit.model, hit.approxPriceRange))
        assertEquals(4, hit.specs.size)
        // An unknown item still gives a non-null result, only with found false.
        assertFalse(api.lookupItemSpecsOnline("Трактор Беларус")!!.found)

        // The server has no /ai/rewrite and no /ai/assistant: the on-device texts answer.
        val rude = "скинь фото быстро"
        val chat = api.rewritePoliteTextExt("ru", rude, "chat")
        val listing = api.rewritePoliteTextExt("ru", rude, "listing")
        // The chat mode matches the polite-style rewrite with an empty title, and the listing mode
        // matches the listing rewrite.
        assertEquals(TextPolishHelper.rewriteInPoliteStyle(rude, ""), chat)
        assertEquals(TextPolishHelper.rewriteInPoliteListing(rude), listing)
        assertNotEquals(rude, chat)
        assertNotEquals(chat, listing)
        val reply = api.askAiAssistant("Какая цена у гитары?", "Гитара")
        assertEquals(api.localAiHelperReply("Какая цена у гитары?", "Гитара"), reply)
        // The local assistant reply here mentions Google.
        assertTrue(reply.contains("Google"))

        // No server (the prefs are shared, so this client comes last).
        val off = client(Stub.OFFLINE_URL)
        // Offline, the holiday theme falls back to NONE, translation returns an empty map, and
        // lookup returns null, unlike the not-found result above.
        assertEquals("NONE" to null, off.fetchHolidayTheme("DE"))
        assertEquals(emptyMap<String, String>(), off.translateDynamicExt(texts, "de"))
        assertNull(off.lookupItemSpecsOnline("iPhone 13"))
    }
}

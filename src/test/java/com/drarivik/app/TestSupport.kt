package com.drarivik.app

import android.app.Application
import androidx.test.core.app.ApplicationProvider
import com.drarivik.app.network.SwapPrefs
import com.drarivik.app.ui.SwapViewModel
import com.google.gson.Gson
import com.google.gson.JsonObject
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.junit.Assert.assertTrue
import org.robolectric.shadows.ShadowLooper
import java.net.URLEncoder

/** The stub server that .ci/run starts (stubs/server.js), reached the way a test plays the partner's side. */
object Stub {
    val root = "http://127.0.0.1:${System.getenv("STUB_PORT") ?: "8787"}"
    val apiBaseUrl = "$root/api/v1"
    const val OFFLINE_URL = "http://127.0.0.1:1/api/v1"
    private val http = OkHttpClient()

    fun get(path: String): JsonObject = call(Request.Builder().url(root + path).build())

    fun post(path: String, json: String, token: String? = null): JsonObject {
        val b = Request.Builder().url(root + path).post(json.toRequestBody("application/json".toMediaType()))
        if (token != null) b.header("Authorization", "Bearer $token")
        return call(b.build())
    }

    /** The newest code the SMS / e-mail outbox holds for [to]. */
    fun lastCode(to: String): String =
        get("/_stub/outbox?to=${URLEncoder.encode(to, "UTF-8")}").getAsJsonArray("data").last().asJsonObject.get("code").asString

    private fun call(req: Request): JsonObject = http.newCall(req).execute().use {
        Gson().fromJson(it.body?.string().orEmpty().ifBlank { "{}" }, JsonObject::class.java)
    }
}

fun app(): Application = ApplicationProvider.getApplicationContext()

/** A ViewModel as the app creates it, with SwapPrefs.apiBaseUrl pointed at [baseUrl] first. */
fun newViewModel(baseUrl: String = Stub.apiBaseUrl): SwapViewModel {
    SwapPrefs(app()).apiBaseUrl = baseUrl
    return SwapViewModel(app())
}

/** Runs the main looper's work and waits for IO until [cond] holds (10 s at most). */
fun waitUntil(timeoutMs: Long = 10_000, cond: () -> Boolean) {
    val end = System.currentTimeMillis() + timeoutMs
    while (System.currentTimeMillis() < end) {
        ShadowLooper.idleMainLooper()
        if (cond()) return
        Thread.sleep(20)
    }
    ShadowLooper.idleMainLooper()
    assertTrue("condition not met in $timeoutMs ms", cond())
}

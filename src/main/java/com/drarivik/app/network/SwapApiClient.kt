/*
 * Talks to a JSON REST backend through OkHttp and Gson, keeping the base URL, locale and auth
 * tokens in the shared prefs object. Each suspend call moves to the IO dispatcher, builds its
 * request with buildRequest and sends it through executeWithRefresh, which refreshes the tokens
 * after a 401 and repeats the request once. Responses are read with null-tolerant JsonObject
 * helpers and parsers that fill in defaults. Failures become Result failures, default values or
 * local fallbacks such as the demo catalog and canned assistant replies. The login, registration
 * and OTP calls write tokens into prefs, and later authenticated requests read them from there.
 */
package com.drarivik.app.network

import com.google.gson.Gson
import com.google.gson.JsonObject
import com.drarivik.app.data.CatalogSeed
import com.drarivik.app.model.AuthUser
import com.drarivik.app.model.ExchangeMode
import com.drarivik.app.model.ItemCard
import com.drarivik.app.model.ItemCondition
import com.drarivik.app.model.MediaRef
import com.drarivik.app.model.MoneyValue
import com.drarivik.app.model.OwnerSummary
import java.io.File
import java.io.IOException
import java.net.URLEncoder
import java.util.Locale
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.MediaType.Companion.toMediaTypeOrNull
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.asRequestBody
import okhttp3.RequestBody.Companion.toRequestBody

/**
 * Returns a primitive as text, so the number 5 gives "5" and true gives "true"; a missing key,
 * JSON null, an array or an object gives null.
 */
internal fun JsonObject.str(key: String): String? {
    val element = this.get(key)
    if (element == null) return null
    return if (element.isJsonPrimitive) element.asString else null
}

/**
 * Parses primitives as Double: "12.5" or 12.5 give 12.5, while text such as "abc" throws inside
 * runCatching and gives null, as do missing keys and non-primitives.
 */
internal fun JsonObject.dbl(key: String): Double? {
    val element = this.get(key)
    if (element == null) return null
    return if (element.isJsonPrimitive) runCatching { element.asDouble }.getOrNull() else null
}

/**
 * Same pattern for Int: a number or an integer string converts, and a string that is not an
 * integer gives null.
 */
internal fun JsonObject.intVal(key: String): Int? {
    val element = this.get(key)
    if (element == null) return null
    return if (element.isJsonPrimitive) runCatching { element.asInt }.getOrNull() else null
}

/**
 * For a non-boolean primitive, Gson's asBoolean applies Boolean.parseBoolean to its text, so "yes"
 * or 1 come back as false rather than null; only a missing key or a non-primitive gives null.
 */
internal fun JsonObject.boolVal(key: String): Boolean? {
    val element = this.get(key)
    if (element == null) return null
    return if (element.isJsonPrimitive) runCatching { element.asBoolean }.getOrNull() else null
}

/**
 * prefs is internal so the extension functions in this package can read it and write tokens to it.
 */
class SwapApiClient(internal val prefs: SwapPrefs) {
    /**
     * One OkHttp client serves every call, including the direct upload PUT; a request fails after
     * 15 s trying to connect, 20 s waiting on a read or 30 s on a write.
     */
    private val client = OkHttpClient.Builder()
        .connectTimeout(15, TimeUnit.SECONDS)
        .readTimeout(20, TimeUnit.SECONDS)
        .writeTimeout(30, TimeUnit.SECONDS)
        .build()
    /**
     * Shared Gson instance; it is internal because the extension functions in this package
     * serialise and parse with it.
     */
    internal val gson = Gson()
    private val jsonMedia = "application/json; charset=utf-8".toMediaType()

    /**
     * Builds a request with client, locale and JSON accept headers on every call, and a bearer
     * header only on request. PUT, PATCH and POST fall back to an empty JSON object because
     * OkHttp's builder needs a body for them; DELETE sends a body only when bodyJson is given.
     */
    internal fun buildRequest(
        path: String,
        method: String = "GET",
        bodyJson: String? = null,
        useAuth: Boolean = true
    ): Request {
        val base = prefs.apiBaseUrl.trimEnd('/')
        val url = if (path.startsWith("http")) path else "$base$path"
        val builder = Request.Builder()
            .url(url)
            .header("X-DrariVik-Client", "mobile")
            .header("Accept-Language", prefs.locale)
            .header("Accept", "application/json")
        // A blank token sends no header at all. Calls with useAuth = false still go through the
        // 401 retry in executeWithRefresh.
        if (useAuth && !prefs.accessToken.isNullOrBlank()) {
            builder.header("Authorization", "Bearer ${prefs.accessToken}")
        }
        // Unknown methods are sent as POST
        when (method.uppercase()) {
            "GET" -> builder.get()
            "PUT" -> builder.put((bodyJson ?: "{}").toRequestBody(jsonMedia))
            "PATCH" -> builder.patch((bodyJson ?: "{}").toRequestBody(jsonMedia))
            "DELETE" -> builder.delete(bodyJson?.toRequestBody(jsonMedia))
            else -> builder.post((bodyJson ?: "{}").toRequestBody(jsonMedia))
        }
        return builder.build()
    }

    /**
     * Sends a request and returns the status code with the whole body as text, empty when there is
     * none. It takes a builder function instead of a Request so that after a token refresh the
     * request is rebuilt and picks up the new Authorization header. Network exceptions from
     * execute() are not caught here; each caller in these files wraps the call in runCatching.
     */
    internal fun executeWithRefresh(build: () -> Request): Pair<Int, String> {
        var resp = client.newCall(build()).execute()
        var code = resp.code
        // The body is read before any close, since a response body can be consumed only once and
        // not after closing.
        var text = resp.body?.string().orEmpty()
        // Only a 401 with a stored refresh token triggers a retry, and only one: a second 401 is
        // returned as is. If the refresh fails, the code and text of the first response, already
        // read above, are returned.
        if (code == 401 && !prefs.refreshToken.isNullOrBlank()) {
            resp.close()
            if (tryRefreshToken()) {
                resp = client.newCall(build()).execute()
                code = resp.code
                text = resp.body?.string().orEmpty()
            }
        }
        resp.close()
        return code to text
    }

    /**
     * Exchanges the stored refresh token for new tokens without an Authorization header. Each
     * token is replaced only when the server returns a non-blank value, and the result is true
     * only when a new access token arrived. A non-2xx status, unreadable JSON or a network error
     * gives false without touching the stored tokens.
     */
    private fun tryRefreshToken(): Boolean {
        val storedRefreshToken = prefs.refreshToken ?: return false
        return runCatching {
            val body = gson.toJson(mapOf("refreshToken" to storedRefreshToken))
            val req = buildRequest("/auth/refresh", "POST", body, useAuth = false)
            client.newCall(req).execute().use { r ->
                if (!r.isSuccessful) return@use false
                val json = gson.fromJson(r.body?.string(), JsonObject::class.java)
                val tokens = json?.getAsJsonObject("tokens")
                val access = tokens?.str("accessToken")
                val refresh = tokens?.str("refreshToken")
                if (!access.isNullOrBlank()) prefs.accessToken = access
                if (!refresh.isNullOrBlank()) prefs.refreshToken = refresh
                !access.isNullOrBlank()
            }
        }.getOrDefault(false)
    }

    /**
     * Searches the live catalog and falls back to the local demo catalog with the same filters.
     * The only live success is a 2xx response with a non-empty data array. An error status, an
     * empty array or any exception (network, bad JSON, a non-object item) returns OfflineFallback
     * with a reason, e.g. a 200 with "data": [] gives "HTTP 200" and a 404 gives "HTTP 404".
     */
    suspend fun searchItems(
        query: String = "",
        categorySlug: String? = null,
        country: String? = null,
        exchangeMode: String? = null,
        minVal: Double? = null,
        maxVal: Double? = null,
        sort: String = "newest"
    ): ApiOutcome<List<ItemCard>> = withContext(Dispatchers.IO) {
        runCatching {
            val params = buildList {
                // Query and category are URL-encoded; a blank country or "WORLD" adds no country
                // filter.
                if (query.isNotBlank()) add("q=${URLEncoder.encode(query.trim(), "UTF-8")}")
                if (!categorySlug.isNullOrBlank()) add("category=${URLEncoder.encode(categorySlug, "UTF-8")}")
                if (!country.isNullOrBlank() && country != "WORLD") add("country=$country")
                if (!exchangeMode.isNullOrBlank()) add("exchangeMode=$exchangeMode")
                // Doubles print in Kotlin's form, so a minVal of 10 is sent as minValue=10.0.
                if (minVal != null) add("minValue=$minVal")
                if (maxVal != null) add("maxValue=$maxVal")
                add("sort=$sort")
                // Sort is always sent, "newest" by default, and the page size is fixed at 24.
                add("limit=24")
            }.joinToString("&")
            // Plain GET, with the bearer header when a token is stored.
            val (code, text) = executeWithRefresh { buildRequest("/items?$params") }
            if (code in 200..299) {
                val root = gson.fromJson(text, JsonObject::class.java)
                val data = root?.getAsJsonArray("data")
                if (data != null && data.size() > 0) {
                    val items = data.map { parseItemCard(it.asJsonObject) }
                    return@runCatching ApiOutcome.Success(items, fromLiveServer = true)
                }
            }
            ApiOutcome.OfflineFallback(
                filterLocalCatalog(query, categorySlug, country, exchangeMode, minVal, maxVal, sort),
                "HTTP $code"
            )
        }.getOrElse { err ->
            ApiOutcome.OfflineFallback(
                filterLocalCatalog(query, categorySlug, country, exchangeMode, minVal, maxVal, sort),
                err.message ?: "offline"
            )
        }
    }

    private fun filterLocalCatalog(
        query: String,
        categorySlug: String?,
        country: String?,
        exchangeMode: String?,
        minVal: Double?,
        maxVal: Double?,
        sort: String
    ): List<ItemCard> {
        // Offline search over the demo catalog: the query is looked up in the title, description,
        // brand/model and category name; a parent category slug also takes its children's items;
        // "WORLD" (or no country) means every country; "nearby" sorts by distance, items without
        // one last. Any other sort keeps the seed order.
        val q = query.trim().lowercase(Locale.ROOT)
        // For slug "a" whose category has children "a-1" and "a-2", the set is {a, a-1, a-2}; a
        // slug not found in the seed matches only itself.
        val slugs = if (categorySlug.isNullOrBlank()) emptySet() else
            setOf(categorySlug) + CatalogSeed.findCategory(categorySlug)?.children.orEmpty().map { it.slug }
        // Every filter must hold. Value bounds are inclusive and compare against
        // exchangeValue.numeric(), and country and exchange mode ignore case.
        val filtered = CatalogSeed.getDemoItems().filter { item ->
            (q.isEmpty() || listOfNotNull(item.title, item.description, item.brandModel, item.categoryName)
                .any { it.lowercase(Locale.ROOT).contains(q) }) &&
                (slugs.isEmpty() || item.categorySlug in slugs) &&
                (country.isNullOrBlank() || country == "WORLD" || item.country.equals(country, ignoreCase = true)) &&
                (exchangeMode.isNullOrBlank() || item.exchangeMode.apiValue.equals(exchangeMode, ignoreCase = true)) &&
                (minVal == null || item.exchangeValue.numeric() >= minVal) &&
                (maxVal == null || item.exchangeValue.numeric() <= maxVal)
        }
        // Double.MAX_VALUE pushes items without a distance to the end; sortedBy is stable, so
        // equal distances keep seed order.
        return if (sort == "nearby") filtered.sortedBy { it.distanceKm ?: Double.MAX_VALUE } else filtered
    }

    /** Человекочитаемое сообщение из error.message / message API, иначе fallback */
    internal fun extractErrorMessage(code: Int, text: String?, fallback: String): String {
        // Gateway errors 502, 503 and 504 return the maintenance text before the body is looked
        // at, even if the body has a message.
        if (code == 502 || code == 503 || code == 504) {
            return "Просим прощения, ведутся технические работы. Пожалуйста, попробуйте чуть позже."
        }
        // A body that is not a JSON object, such as an HTML error page or an array, becomes null
        // here instead of throwing.
        val json = runCatching { gson.fromJson(text, JsonObject::class.java) }.getOrNull()
        // A nested error.message wins over a top-level message, so
        // {"error":{"message":"A"},"message":"B"} gives "A".
        val message = json?.getAsJsonObject("error")?.str("message")
            ?: json?.str("message")
        if (!message.isNullOrBlank()) return message
        // The status-specific texts apply only when the body carried no message: a 409 with an
        // empty body gives the already-registered text, while a 409 with a message gives that
        // message.
        if (code == 401) return "Вы ввели неправильный пароль или логин. Проверьте раскладку клавиатуры."
        if (code == 409) return "Данный номер телефона или Email уже зарегистрирован."
        if (code == 429) return "Слишком много попыток. Пожалуйста, подождите минуту."
        return fallback
    }

    /**
     * Logs in with an identifier and password and stores the returned tokens. The request goes out
     * without Authorization, yet a 401 while a refresh token is stored still makes
     * executeWithRefresh refresh and resend the same credentials once.
     */
    suspend fun loginWithPassword(identifier: String, password: String): Result<AuthUser> = withContext(Dispatchers.IO) {
        runCatching {
            val body = gson.toJson(mapOf("identifier" to identifier.trim(), "password" to password))
            val (code, text) = executeWithRefresh { buildRequest("/auth/login", "POST", body, useAuth = false) }
            // The labelled return leaves withContext directly, so the server's message skips the
            // fold below and reaches the caller without a prefix.
            if (code !in 200..299) {
                return@withContext Result.failure(
                    IllegalStateException(extractErrorMessage(code, text, "Не удалось войти (код $code)"))
                )
            }
            val json = gson.fromJson(text, JsonObject::class.java)
            val tokens = json?.getAsJsonObject("tokens")
            // Tokens are written only when a tokens object came back; a field missing inside it
            // stores null.
            if (tokens != null) {
                prefs.accessToken = tokens.str("accessToken")
                prefs.refreshToken = tokens.str("refreshToken")
            }
            // Exceptions are rewrapped in the fold: an IOException becomes a connectivity message,
            // and anything else, including a user field that is not an object, gets a
            // processing-error prefix.
            parseAuthUser(json?.getAsJsonObject("user"))
        }.fold(
            onSuccess = { Result.success(it) },
            onFailure = { error ->
                val msg = when (error) {
                    is IOException -> "Просим прощения, ведутся технические работы или нет связи с сервером. Проверьте интернет и попробуйте чуть позже."
                    else -> "Ошибка обработки ответа сервера: " + (error.message ?: "попробуйте ещё раз")
                }
                Result.failure(IllegalStateException(msg))
            }
        )
    }

    /**
     * Registers with the loginOrPhone key and sends display name, email, country and locale as
     * given. Gson's default settings leave a null email out of the JSON. A non-2xx status throws
     * through error(), and the fold passes that message through unchanged because only IOException
     * is replaced.
     */
    suspend fun registerAccount(
        loginOrPhone: String,
        password: String,
        displayName: String,
        email: String?,
        country: String,
        locale: String
    ): Result<AuthUser> = withContext(Dispatchers.IO) {
        runCatching {
            val body = gson.toJson(
                mapOf(
                    "loginOrPhone" to loginOrPhone.trim(),
                    "password" to password,
                    "displayName" to displayName,
                    "email" to email,
                    "country" to country,
                    "locale" to locale
                )
            )
            val (code, text) = executeWithRefresh { buildRequest("/auth/register", "POST", body, useAuth = false) }
            if (code !in 200..299) {
                error(extractErrorMessage(code, text, "Ошибка регистрации (код $code)"))
            }
            val json = gson.fromJson(text, JsonObject::class.java)
            val tokens = json?.getAsJsonObject("tokens")
            // Unlike the login calls, the tokens are assigned even when the tokens object is
            // missing, which clears both stored tokens.
            prefs.accessToken = tokens?.str("accessToken")
            prefs.refreshToken = tokens?.str("refreshToken")
            parseAuthUser(json?.getAsJsonObject("user"))
        }.fold(
            onSuccess = { Result.success(it) },
            onFailure = { error ->
                val msg = when (error) {
                    is IOException -> "Просим прощения, ведутся технические работы. Попробуйте чуть позже."
                    else -> error.message ?: "Ошибка регистрации"
                }
                Result.failure(IllegalStateException(msg))
            }
        )
    }

    /**
     * Requests an SMS code. A non-2xx status becomes a failure reading "OTP error <code>", and
     * network exceptions reach the caller unchanged inside the Result. The success text repeats
     * the phone as passed in, untrimmed.
     */
    suspend fun sendOtp(phone: String, purpose: String): Result<String> = withContext(Dispatchers.IO) {
        runCatching {
            val body = gson.toJson(mapOf("phone" to phone.trim(), "purpose" to purpose))
            val (code, _) = executeWithRefresh { buildRequest("/auth/otp/request", "POST", body, useAuth = false) }
            if (code !in 200..299) error("OTP error $code")
            "Код отправлен на $phone"
        }
    }

    /**
     * Makes two calls in a fixed order: the code is verified with purpose LOGIN to get a
     * verificationToken, then that token alone is exchanged for session tokens. A failed step or a
     * missing token ends in a failure with a short English message, and the second call is not
     * made when the first fails.
     */
    suspend fun loginWithOtp(phone: String, smsCode: String): Result<AuthUser> = withContext(Dispatchers.IO) {
        runCatching {
            val verifyBody = gson.toJson(mapOf("phone" to phone.trim(), "code" to smsCode.trim(), "purpose" to "LOGIN"))
            val (vCode, vText) = executeWithRefresh { buildRequest("/auth/otp/verify", "POST", verifyBody, useAuth = false) }
            if (vCode !in 200..299) error("OTP verify error $vCode")
            val vJson = gson.fromJson(vText, JsonObject::class.java)
            val verificationToken = vJson?.str("verificationToken") ?: error("Missing verification token")
            val loginBody = gson.toJson(mapOf("verificationToken" to verificationToken))
            val (lCode, lText) = executeWithRefresh { buildRequest("/auth/login/otp", "POST", loginBody, useAuth = false) }
            if (lCode !in 200..299) error("OTP login error $lCode")
            val json = gson.fromJson(lText, JsonObject::class.java)
            val tokens = json?.getAsJsonObject("tokens")
            if (tokens != null) {
                prefs.accessToken = tokens.str("accessToken")
                prefs.refreshToken = tokens.str("refreshToken")
            }
            parseAuthUser(json?.getAsJsonObject("user"))
        }
    }

    /** Presigned upload + complete (WebP с клиента) */
    suspend fun uploadImageFile(file: File): Result<MediaRef> = withContext(Dispatchers.IO) {
        // Step 1: ask for an upload URL with the auth header. The content type is always declared
        // as image/webp, whatever the file holds, and sizeBytes is the file length.
        runCatching {
            val presignBody = gson.toJson(mapOf(
                "filename" to file.name,
                "contentType" to "image/webp",
                "sizeBytes" to file.length(),
                "purpose" to "ITEM"
            ))
            val (prepCode, prepText) = executeWithRefresh { buildRequest("/media/upload-url", "POST", presignBody) }
            if (prepCode !in 200..299) error("Presign failed $prepCode")
            val prep = gson.fromJson(prepText, JsonObject::class.java)
            // Once this elvis has thrown for a null prep, Kotlin treats prep as non-null, so the
            // next line needs no safe call.
            val mediaId = prep?.str("mediaId") ?: error("Missing mediaId")
            val uploadUrl = prep.str("uploadUrl") ?: error("Missing uploadUrl")
            val headers = prep.getAsJsonObject("headers")

            // Step 2: upload the bytes straight to the returned URL with the plain client instead
            // of executeWithRefresh, so there is no Authorization header and no retry; only
            // primitive header values from step 1 are copied.
            val putBuilder = Request.Builder().url(uploadUrl)
            headers?.entrySet()?.forEach { (k, v) ->
                if (v.isJsonPrimitive) putBuilder.header(k, v.asString)
            }
            val putReq = putBuilder
                .put(file.asRequestBody("image/webp".toMediaTypeOrNull()))
                .build()
            client.newCall(putReq).execute().use { r ->
                if (!r.isSuccessful) error("S3 PUT failed ${r.code}")
            }

            // Step 3: mark the media complete with an empty JSON body. It needs the mediaId from
            // step 1 and runs only after a successful upload.
            val (doneCode, doneText) = executeWithRefresh {
                buildRequest("/media/$mediaId/complete", "POST", "{}")
            }
            if (doneCode !in 200..299) error("Complete failed $doneCode")
            val done = gson.fromJson(doneText, JsonObject::class.java)
            // Missing fields fall back: id to mediaId, url to the local file URI, and thumbUrl to
            // url and then to the file URI.
            MediaRef(
                id = done?.str("id") ?: mediaId,
                kind = "image",
                url = done?.str("url") ?: file.toURI().toString(),
                thumbUrl = done?.str("thumbUrl") ?: done?.str("url") ?: file.toURI().toString()
            )
        }
    }

    /** Avatar upload on top of uploadImageFile: the bytes go to a temporary file; gives the URL, or null on failure. */
    suspend fun uploadAvatar(bytes: ByteArray): String? = withContext(Dispatchers.IO) {
        runCatching {
            // The .webp suffix only names the file; uploadImageFile declares image/webp in any
            // case.
            val file = File.createTempFile("avatar-", ".webp")
            file.writeBytes(bytes)
            // Any failure while creating or writing the file, or inside uploadImageFile, yields
            // null.
            uploadImageFile(file).getOrNull()?.url
        }.getOrNull()
    }

    /**
     * Sends a prompt with an optional context title, empty when null, and returns the reply text.
     * The local canned reply is used for a non-2xx status, for any exception, or for a 2xx body
     * with neither reply nor text.
     */
    suspend fun askAiAssistant(prompt: String, contextTitle: String? = null): String = withContext(Dispatchers.IO) {
        runCatching {
            val body = gson.toJson(mapOf("prompt" to prompt, "context" to (contextTitle ?: "")))
            val (code, text) = executeWithRefresh { buildRequest("/ai/assistant", "POST", body) }
            if (code !in 200..299) error("AI error $code")
            val json = gson.fromJson(text, JsonObject::class.java)
            json?.str("reply") ?: json?.str("text") ?: localAiHelperReply(prompt, contextTitle)
        }.getOrElse { localAiHelperReply(prompt, contextTitle) }
    }

    /**
     * Picks a canned answer from word stems in the lowercased prompt. Branches are tried in order,
     * so "цена ремонта" matches the price branch before the repair one. With no match, a non-blank
     * contextTitle selects the listing-specific reply and a blank one the generic greeting.
     * askAiAssistant and rewritePoliteText both fall back to it.
     */
    fun localAiHelperReply(prompt: String, contextTitle: String? = null): String {
        val q = prompt.lowercase(Locale.ROOT)
        return when {
            q.contains("цен") || q.contains("стоимост") || q.contains("оцен") ->
                "Совет SWAP Life ИИ: проверьте кнопку «Найти цену в Google (б/у и Новый)» в карточке товара, а затем поставьте ориентир с учётом комплекта и мелких следов использования (обычно 55–75% от нового)."
            q.contains("услуг") || q.contains("модерац") ->
                "Услуги в SWAP Life проходят проверку безопасности. Если услуга нестандартная (индивидуальный заказ), она автоматически уходит в раздел «Необычная услуга — строгая модерация» и публикуется после ручного одобрения."
            q.contains("строй") || q.contains("ремонт") || q.contains("плитк") ->
                "Остатки стройматериалов (плитка, ламинат, кабель, сухие смеси) сейчас в топе обмена: укажите точную площадь (м²), партию и состояние упаковки — так быстрее найдётся мастер или сосед по ремонту."
            q.contains("обмен") || q.contains("договор") || q.contains("чат") ->
                "В чате сделки используйте готовые безопасные формулировки и подтвердите «Условия обмена» (место Safe Hub, время и доплата) — это включит защиту обоих участников."
            else -> if (!contextTitle.isNullOrBlank()) {
                "По объявлению «$contextTitle»: оптимально предложить встречный лот в пределах ±15% от оценки или добавить небольшую доплату. Если хотите, проверьте аналогичную цену в Google!"
            } else {
                "Я помощник SWAP Life! Помогу оценить вещь, красиво составить описание с честными дефектами, подобрать цепочку обмена или подсказать безопасный Safe Hub рядом."
            }
        }
    }

    /**
     * Uses the stored locale for users whose object has no locale.
     */
    internal fun parseAuthUser(obj: JsonObject?): AuthUser = parseAuthUserSafe(obj, prefs.locale)

    /**
     * Turns one search result into an ItemCard with a default for each missing field, e.g. amount
     * "100.00" in EUR, country "KZ" and an id built from the current time. media holds only the
     * cover image, if there is one. An exchangeValue or owner field that is present but not an
     * object makes getAsJsonObject throw, and searchItems turns that into the offline fallback.
     */
    private fun parseItemCard(obj: JsonObject): ItemCard {
        val valueObj = obj.getAsJsonObject("exchangeValue")
        val ownerObj = obj.getAsJsonObject("owner")
        val coverUrl = obj.str("coverUrl")
        return ItemCard(
            id = obj.str("id") ?: "item-${System.currentTimeMillis()}",
            title = obj.str("title") ?: "Лот",
            description = obj.str("description").orEmpty(),
            coverUrl = coverUrl,
            media = if (coverUrl != null) listOf(MediaRef("m-$coverUrl", "image", coverUrl, coverUrl)) else emptyList(),
            exchangeValue = MoneyValue(
                amount = valueObj?.str("amount") ?: "100.00",
                currency = valueObj?.str("currency") ?: "EUR"
            ),
            condition = ItemCondition.fromApi(obj.str("condition")),
            exchangeMode = ExchangeMode.fromApi(obj.str("exchangeMode")),
            city = obj.str("city").orEmpty(),
            country = obj.str("country") ?: "KZ",
            distanceKm = obj.dbl("distanceKm"),
            publishedAt = obj.str("publishedAt").orEmpty(),
            categoryId = obj.str("categoryId").orEmpty(),
            owner = if (ownerObj != null) OwnerSummary(
                id = ownerObj.str("id") ?: "u",
                displayName = ownerObj.str("displayName") ?: "Участник",
                ratingAvg = ownerObj.dbl("ratingAvg") ?: 5.0,
                ratingCount = ownerObj.intVal("ratingCount") ?: 0
            ) else OwnerSummary("u", "Участник"),
            isFavorite = obj.boolVal("isFavorite") ?: false
        )
    }

    /**
     * Returns the active holiday preset and optional custom title for a country. Anything other
     * than a 2xx response with active.enabled true, errors included, gives ("NONE", null). The
     * preset is trimmed and uppercased, so " spring " becomes "SPRING"; a missing preset gives
     * "NONE" while the custom title is still returned.
     */
    suspend fun fetchHolidayTheme(country: String): Pair<String, String?> = withContext(Dispatchers.IO) {
        runCatching {
            val (code, text) = executeWithRefresh { buildRequest("/theme/holiday?country=${URLEncoder.encode(country, "UTF-8")}", useAuth = false) }
            if (code in 200..299) {
                val root = gson.fromJson(text, JsonObject::class.java)
                val active = root?.getAsJsonObject("active")
                if (active?.boolVal("enabled") == true) {
                    val preset = active.str("preset")?.trim()?.uppercase() ?: "NONE"
                    val customTitle = active.str("customTitle")
                    Pair(preset, customTitle)
                } else {
                    Pair("NONE", null)
                }
            } else {
                Pair("NONE", null)
            }
        }.getOrDefault(Pair("NONE", null))
    }

    /**
     * Posts the texts map to the public translate endpoint and copies the entries of data into a
     * new map. An error status returns an empty map, and so does a body with any value that cannot
     * be read as a string, because that throws and discards the whole result.
     */
    suspend fun translateDynamic(targetLang: String, texts: Map<String, String>): Map<String, String> = withContext(Dispatchers.IO) {
        runCatching {
            val body = gson.toJson(mapOf("targetLang" to targetLang, "texts" to texts))
            val (code, text) = executeWithRefresh { buildRequest("/public/translate", "POST", body, useAuth = false) }
            if (code in 200..299) {
                val root = gson.fromJson(text, JsonObject::class.java)
                val dataObj = root?.getAsJsonObject("data")
                val result = mutableMapOf<String, String>()
                dataObj?.entrySet()?.forEach { (k, v) -> result[k] = v.asString }
                result
            } else {
                mutableMapOf()
            }
        }.getOrDefault(mutableMapOf())
    }

    /**
     * Sends the text as prompt and the mode as contextTitle to the assistant endpoint without
     * auth, then reads politePrompt, then rewritten. A 2xx body with neither, or a non-2xx status,
     * yields localAiHelperReply(text); an exception returns the original text unchanged.
     */
    suspend fun rewritePoliteText(text: String, mode: String = "chat", locale: String = "ru"): String = withContext(Dispatchers.IO) {
        runCatching {
            val body = gson.toJson(mapOf("prompt" to text, "contextTitle" to mode, "locale" to locale))
            val (code, response) = executeWithRefresh { buildRequest("/ai/assistant", "POST", body, useAuth = false) }
            if (code in 200..299) {
                val root = gson.fromJson(response, JsonObject::class.java)
                root?.str("politePrompt") ?: root?.str("rewritten") ?: localAiHelperReply(text)
            } else {
                localAiHelperReply(text)
            }
        }.getOrDefault(text)
    }

    /**
     * Asks the server to email a code, with auth. A 2xx gives (true, confirmation text). Otherwise
     * the result is false with the body's top-level message, which is not the error.message that
     * extractErrorMessage prefers, or a status-coded text; an exception gives its own message.
     */
    suspend fun requestEmailVerifyCode(email: String): Pair<Boolean, String> = withContext(Dispatchers.IO) {
        runCatching {
            val body = gson.toJson(mapOf("email" to email))
            val (code, resp) = executeWithRefresh { buildRequest("/me/email/request-code", "POST", body, true) }
            if (code in 200..299) {
                Pair(true, "Код подтверждения отправлен на $email")
            } else {
                val json = runCatching { gson.fromJson(resp, JsonObject::class.java) }.getOrNull()
                val msg = json?.str("message") ?: "Ошибка отправки ($code)"
                Pair(false, msg)
            }
        }.getOrElse { e ->
            Pair(false, e.message ?: "Сервер недоступен")
        }
    }

    /**
     * Same shape as requestEmailVerifyCode, for submitting the code: false comes with the server's
     * top-level message or a status-coded text.
     */
    suspend fun confirmEmailVerifyCode(email: String, codeStr: String): Pair<Boolean, String> = withContext(Dispatchers.IO) {
        runCatching {
            val body = gson.toJson(mapOf("email" to email, "code" to codeStr))
            val (code, resp) = executeWithRefresh { buildRequest("/me/email/confirm", "POST", body, true) }
            if (code in 200..299) {
                Pair(true, "Email подтверждён ✓")
            } else {
                val json = runCatching { gson.fromJson(resp, JsonObject::class.java) }.getOrNull()
                val msg = json?.str("message") ?: "Неверный код ($code)"
                Pair(false, msg)
            }
        }.getOrElse { e ->
            Pair(false, e.message ?: "Сервер недоступен")
        }
    }

    /**
     * Reads the public auth and AI policy. An error status or any exception gives the default
     * PublicSitePolicy(), and each missing field below gets its own default.
     */
    suspend fun fetchPublicSiteConfig(): PublicSitePolicy = withContext(Dispatchers.IO) {
        runCatching {
            val (code, body) = executeWithRefresh { buildRequest("/public/site-config", "GET", null, false) }
            if (code in 200..299) {
                val root = gson.fromJson(body, JsonObject::class.java)
                val auth = root?.getAsJsonObject("authPolicy")
                val ai = root?.getAsJsonObject("aiPolicy")
                val loginMode = auth?.str("loginMode") ?: "PHONE_OR_EMAIL"
                val emailAtReg = auth?.str("emailAtRegistration") ?: "OPTIONAL_VERIFY_LATER"
                val requireSms = auth?.boolVal("requireSmsOnRegister") ?: false
                // Without an explicit value, simple test registration is on exactly when SMS is
                // not required.
                val simpleTest = auth?.boolVal("simpleTestRegistration") ?: !requireSms
                // && binds before ||, so email login is allowed when simple test registration is
                // on, or when the login mode is not PHONE_ONLY and emailAtRegistration is not
                // DISABLED_LOGIN_ONLY_NOTIFS; PHONE_ONLY with simpleTest true still allows it.
                PublicSitePolicy(
                    allowEmailLogin = simpleTest ||
                            loginMode != "PHONE_ONLY" && emailAtReg != "DISABLED_LOGIN_ONLY_NOTIFS",
                    emailAtRegistration = emailAtReg,
                    requireSmsOnRegister = requireSms,
                    simpleTestRegistration = simpleTest,
                    enableWebLookup = ai?.boolVal("enableWebLookup") ?: true,
                    enablePoliteRewrite = ai?.boolVal("enablePoliteRewrite") ?: true
                )
            } else {
                PublicSitePolicy()
            }
        }.getOrDefault(PublicSitePolicy())
    }

    /**
     * Looks up item specs from a free-text query and returns null for a non-2xx status, an empty
     * body or any exception. Only primitive entries of specs are kept. When googleSearchUrl is
     * missing, one is built from the URL-encoded query plus fixed search words.
     */
    suspend fun lookupItemSpecsOnline(query: String, locale: String = "ru"): WebLookupResult? = withContext(Dispatchers.IO) {
        runCatching {
            val body = gson.toJson(mapOf("query" to query.trim(), "locale" to locale))
            val (code, resp) = executeWithRefresh { buildRequest("/ai/web-lookup", "POST", body, useAuth = false) }
            if (code in 200..299) {
                val root = gson.fromJson(resp, JsonObject::class.java) ?: return@runCatching null
                val specsList = mutableListOf<String>()
                root.getAsJsonArray("specs")?.forEach { el -> if (el.isJsonPrimitive) specsList.add(el.asString) }
                WebLookupResult(
                    found = root.boolVal("found") ?: false,
                    provider = root.str("provider") ?: "fallback",
                    title = root.str("title"),
                    brand = root.str("brand"),
                    model = root.str("model"),
                    summary = root.str("summary").orEmpty(),
                    specs = specsList,
                    approxPriceRange = root.str("approxPriceRange"),
                    googleSearchUrl = root.str("googleSearchUrl") ?: "https://www.google.com/search?q=" + URLEncoder.encode(query + " характеристики цена", "UTF-8")
                )
            } else {
                null
            }
        }.getOrNull()
    }

    companion object {
        /**
         * Builds an AuthUser with a default for each missing field. A null object gives a
         * placeholder with empty id, phone, city and referral code, while an object that only
         * lacks city or referralCode gets fixed non-empty defaults instead. phoneVerified defaults
         * to true and identityVerified to false. It sits in the companion so it can be called
         * without a client instance.
         */
        internal fun parseAuthUserSafe(obj: JsonObject?, fallbackLocale: String = "ru"): AuthUser {
            if (obj == null) {
                return AuthUser(
                    id = "",
                    displayName = "Участник SWAP Life",
                    phone = "",
                    city = "",
                    country = "KZ",
                    locale = fallbackLocale,
                    referralCode = ""
                )
            }
            return AuthUser(
                id = obj.str("id").orEmpty(),
                displayName = obj.str("displayName") ?: "Участник SWAP Life",
                phone = obj.str("phone").orEmpty(),
                email = obj.str("email"),
                avatarUrl = obj.str("avatarUrl"),
                city = obj.str("city") ?: "Алматы",
                country = obj.str("country") ?: "KZ",
                locale = obj.str("locale") ?: fallbackLocale,
                ratingAvg = obj.dbl("ratingAvg") ?: 5.0,
                ratingCount = obj.intVal("ratingCount") ?: 0,
                completedExchanges = obj.intVal("completedExchanges") ?: 0,
                referralCode = obj.str("referralCode") ?: "SWAP2026",
                phoneVerified = obj.boolVal("phoneVerified") ?: true,
                identityVerified = obj.boolVal("identityVerified") ?: false,
            )
        }
    }
}

/*
 * Sends requests to the server through one shared OkHttp client. request() refuses non-exempt
 * paths while a payment hold is active and adds the agent, language and Pano auth headers.
 * execute(), or an enqueued call, then runs the request, and handle() turns the response into a
 * JSONObject or throws an ApiError subtype. A 402 sets the suspendedUntil time, which all threads
 * share, so later calls fail locally for a minute. A 401 is reported to ApiEvents, and connection
 * failures become ApiError with status 0.
 */
package com.dralelio.smartvision.data.api

import com.dralelio.smartvision.i18n.I18n
import com.dralelio.smartvision.i18n.tr
import java.io.IOException
import java.net.SocketTimeoutException
import java.net.UnknownHostException
import java.util.concurrent.TimeUnit
import javax.net.ssl.SSLException
import kotlin.coroutines.resume
import kotlin.coroutines.resumeWithException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlinx.coroutines.withContext
import okhttp3.Call
import okhttp3.Callback
import okhttp3.FormBody
import okhttp3.HttpUrl
import okhttp3.HttpUrl.Companion.toHttpUrl
import okhttp3.HttpUrl.Companion.toHttpUrlOrNull
import okhttp3.MediaType.Companion.toMediaTypeOrNull
import okhttp3.MultipartBody
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import okhttp3.Response
import org.json.JSONArray
import org.json.JSONObject

/** При английском интерфейсе добавляет заголовок языка. */
fun Request.Builder.withLang(): Request.Builder =
    if (I18n.isEn) header(LANG_HEADER, "en") else this

/**
 * Sent as User-Agent on every request built by request().
 */
const val UA = "DralelioSmartVision-Android/3.3"
const val LANG_HEADER = "X-Pano-Lang"
/**
 * A hold of 60000 ms, which is one minute counted from the moment handle() sees a 402.
 */
private const val SUSPEND_HOLD_MS = 60000L
/**
 * The default connect and read timeout in seconds; client() reuses the shared HTTP instance only
 * when a call asks for exactly this value.
 */
private const val TIMEOUT_SEC = 20L

/** Префиксы путей, которые не блокируются при приостановке аккаунта. */
internal val SUSPEND_EXEMPT = listOf("/api/billing/", "/api/whoami/", "/api/app/bootstrap/", "/api/mobile/")

/**
 * HTTP client for the SmartVision API using `Pano <token>` auth.
 *
 * A 401 response is reported through [events] as unauthorized; a 402 response
 * blocks further requests (except exempt paths) for 60 seconds.
 * Redirects are not followed.
 */
class ApiClient(
    baseUrl: String,
    private val token: () -> String?,
    private val events: ApiEvents? = null,
) {
    val base = (baseUrl.trim().trimEnd(*charArrayOf()) + "/").toHttpUrl()

    // Epoch millis until which non-exempt requests are refused. handle() writes it on whatever
    // thread runs it and request() reads it, hence volatile. Zero means no hold.
    @Volatile private var suspendedUntil: Long = 0

    // Compared against the clock on each read: a 402 at t=1,000,000 ms keeps this true until
    // 1,060,000, and after that requests pass again with no reset.
    val suspended: Boolean
        get() = System.currentTimeMillis() < suspendedUntil

    // Lifts the hold at once instead of waiting it out; no onSuspended event is fired here.
    fun clearSuspended() { suspendedUntil = 0 }

    /** Resolves a server-relative path to an absolute URL. */
    fun abs(rel: String): String =
        if (rel.startsWith("http://") || rel.startsWith("https://")) rel
        else base.resolve(rel.trimStart(*charArrayOf()))?.toString() ?: base.toString()

    // The token supplier is queried on every request, so a new token applies to the next call, and
    // a null token means no Authorization header.
    fun authHeader(): String? = token()?.let { "Pano $it" }

    // A path that base cannot resolve raises ApiError before any network work; each param is added
    // as an encoded query parameter.
    private fun urlOf(path: String, params: Map<String, String>?): HttpUrl {
        val builder = (base.resolve(path.trimStart(*charArrayOf()))
            ?: throw ApiError(tr("Некорректный путь: {path}", "path" to path))).newBuilder()
        params?.forEach { (key, value) -> builder.addQueryParameter(key, value) }
        return builder.build()
    }

    // Any other timeout builds a derived client that shares HTTP's pool but has its own read
    // timeout, so getBytes (30 s) and postMultipart (90 s) get a new client on each call.
    private fun client(timeoutSec: Long): OkHttpClient =
        if (timeoutSec == TIMEOUT_SEC) HTTP
        else HTTP.newBuilder().readTimeout(timeoutSec, TimeUnit.SECONDS).build()

    suspend fun get(path: String, params: Map<String, String>? = null, timeoutSec: Long = TIMEOUT_SEC): JSONObject =
        call(path, params, null, timeoutSec)

    // Always sends a body, even for an empty form, because call() posts whenever form is not null.
    suspend fun post(
        path: String,
        form: Map<String, Any?> = emptyMap(),
        timeoutSec: Long = TIMEOUT_SEC,
    ): JSONObject = call(path, null, form, timeoutSec)

    // Runs the blocking execute on the IO dispatcher. A null form leaves the builder as a GET;
    // otherwise each entry is expanded by formValues, so a list becomes repeated fields under one
    // key and a null value adds none.
    private suspend fun call(
        path: String,
        params: Map<String, String>?,
        form: Map<String, Any?>?,
        timeoutSec: Long,
    ): JSONObject = withContext(Dispatchers.IO) {
        val builder = request(path, params)
        if (form != null) {
            val body = FormBody.Builder().apply {
                form.forEach { (key, value) -> formValues(value).forEach { add(key, it) } }
            }.build()
            builder.post(body)
        }
        // use closes the response after handle() has read the body, both on success and when it
        // throws.
        execute(builder, timeoutSec).use { handle(it, path) }
    }

    /**
     * POST that enqueues the call so that cancelling the coroutine
     * cancels the HTTP request instead of merely ignoring its result.
     */
    suspend fun postCancellable(
        path: String,
        form: Map<String, Any?>,
        timeoutSec: Long,
    ): JSONObject {
        val body = FormBody.Builder().apply {
            form.forEach { (key, value) -> formValues(value).forEach { add(key, it) } }
        }.build()
        // request() runs before enqueueing, so a held account fails at once without a network
        // call.
        val call = client(timeoutSec).newCall(request(path, null).post(body).build())
        // Cancelling the coroutine cancels the in-flight call, and the isActive checks keep the
        // callbacks from resuming a continuation that is already cancelled.
        val response = suspendCancellableCoroutine<Response> { cont ->
            cont.invokeOnCancellation { call.cancel() }
            call.enqueue(object : Callback {
                override fun onFailure(call: Call, e: IOException) {
                    if (cont.isActive) cont.resumeWithException(networkError(e))
                }
                override fun onResponse(call: Call, response: Response) {
                    if (cont.isActive) cont.resume(response)
                }
            })
        }
        // Reading and parsing the body blocks, so handle() is moved onto IO.
        return withContext(Dispatchers.IO) { handle(response, path) }
    }

    suspend fun postMultipart(
        path: String,
        fields: Map<String, Any?>,
        file: FilePart,
        timeoutSec: Long = 90,
    ): JSONObject = withContext(Dispatchers.IO) {
        // The fields are added first, then the single file part from its bytes; a MIME string that
        // fails to parse yields a part with no content type.
        val body = MultipartBody.Builder().setType(MultipartBody.FORM).apply {
            fields.forEach { (key, value) ->
                formValues(value).forEach { addFormDataPart(key, it) }
            }
            addFormDataPart(
                file.field, file.name,
                file.bytes.toRequestBody(file.mime.toMediaTypeOrNull()),
            )
        }.build()
        execute(request(path, null).post(body), timeoutSec).use { handle(it, path) }
    }

    suspend fun getBytes(
        path: String,
        params: Map<String, String>? = null,
        timeoutSec: Long = 30,
    ): ByteArray = withContext(Dispatchers.IO) {
        // Error statuses go through handle(), so a 401 or 402 still fires events and sets the
        // hold, and other statuses raise ApiError with the server's message. A success with no
        // body gives an empty array.
        execute(request(path, params), timeoutSec).use { response ->
            if (response.code in listOf(401, 402) || !response.isSuccessful) {
                // Reuse the JSON error path for status mapping.
                handle(response, path)
                throw ApiError(tr("Сервер ответил {code}", "code" to response.code), response.code)
            }
            response.body?.bytes() ?: ByteArray(0)
        }
    }

    internal fun request(path: String, params: Map<String, String>?): Request.Builder {
        // Exemption is matched by prefix: /api/billing/invoices passes during a hold, while
        // /api/account/users/ is refused before any URL is built.
        if (suspended && SUSPEND_EXEMPT.none { path.startsWith(it) }) {
            throw ApiSuspended(tr("Доступ приостановлен из-за неоплаты"))
        }
        val builder = Request.Builder()
            .url(urlOf(path, params))
            .header("User-Agent", UA)
            .withLang()
        authHeader()?.let { builder.header("Authorization", it) }
        return builder
    }

    // Only an IOException is mapped to a user-facing ApiError; the caller must close the returned
    // Response, which call() and postMultipart do through use.
    internal fun execute(builder: Request.Builder, timeoutSec: Long): Response =
        try {
            client(timeoutSec).newCall(builder.build()).execute()
        } catch (e: IOException) {
            throw networkError(e)
        }

    // For example, listOf(1, 2) under key ids gives ids=1 and ids=2, true gives the text true, and
    // null drops the key.
    internal fun formValues(v: Any?): List<String> = when (v) {
        null -> emptyList()
        is Collection<*> -> v.map { it.toString() }
        is Boolean -> listOf(if (v) "true" else "false")
        else -> listOf(v.toString())
    }

    // Reads the whole body once into raw, so it can run only once per response. JSON is parsed
    // only when the Content-Type mentions json, and a parse failure leaves json null.
    internal fun handle(response: Response, path: String): JSONObject {
        val contentType = response.header("Content-Type").orEmpty()
        val raw = response.body?.string().orEmpty()
        val json = if (contentType.contains("json", ignoreCase = true)) {
            runCatching { JSONObject(raw) }.getOrNull()
        } else null

        when (response.code) {
            401 -> {
                // A missing code becomes invalid and a blank message gets a localized default; the
                // listener hears about it before the exception propagates.
                val code = json?.str("code") ?: "invalid"
                val message = json?.str("message")?.takeIf { it.isNotBlank() }
                    ?: tr("Вход не принят: войдите заново")
                events?.onUnauthorized(code, message)
                throw ApiUnauthorized(message, code)
            }
            // The timestamp is set before the listener is notified, so a listener that checks
            // suspended sees true.
            402 -> {
                // Block further requests for 60 seconds.
                suspendedUntil = System.currentTimeMillis() + SUSPEND_HOLD_MS
                events?.onSuspended(true)
                val message = json?.str("message")?.takeIf { it.isNotBlank() }
                    ?: tr("Доступ приостановлен из-за неоплаты")
                throw ApiSuspended(message)
            }
        }

        // The checks run in order: 401 and 402 first, then any other non-2xx, then a success that
        // is not JSON. A 500 with an HTML page therefore reports its status code, not a format
        // error.
        if (!response.isSuccessful) {
            val message = errorDetail(json)
                ?: tr("Сервер ответил {code}", "code" to response.code)
            // The machine code comes from the JSON body, or stays empty when there is none.
            throw ApiError(message, response.code, json?.str("code") ?: "")
        }
        if (json == null) {
            throw ApiError(
                tr("Сервер ответил не в том формате ({path})", "path" to path),
                response.code,
            )
        }
        if (json.has("") && !json.optBoolean("", true)) {
            val message = errorDetail(json) ?: tr("Сервер отклонил запрос")
            throw ApiError(message, response.code, json.str("code"))
        }
        return json
    }

    // HTTP is built once with redirects disabled, so a 3xx reaches handle() as an unsuccessful
    // status and becomes an ApiError.
    companion object {
        /** Shared client; other read timeouts are derived via newBuilder(). */
        val HTTP = OkHttpClient.Builder()
            .connectTimeout(TIMEOUT_SEC, TimeUnit.SECONDS)
            .readTimeout(TIMEOUT_SEC, TimeUnit.SECONDS)
            .followRedirects(false)
            .build()

        /** User-facing message for connectivity failures. */
        fun networkError(e: IOException): ApiError {
            // Timeouts, unknown hosts and TLS failures get separate codes, and any other
            // IOException, such as a refused connection, gets the same message and code as an
            // unknown host.
            val (message, code) = when (e) {
                is SocketTimeoutException -> tr("Сервер не ответил вовремя. Попробуйте ещё раз.") to "timeout"
                is UnknownHostException ->
                    tr("Нет связи с сервером. Проверьте интернет и адрес сервера.") to "network"
                is SSLException -> tr("Не удалось установить защищённое соединение с сервером") to "tls"
                else -> tr("Нет связи с сервером. Проверьте интернет и адрес сервера.") to "network"
            }
            return ApiError(message, 0, code)
        }

        /** Flattened server validation errors: {"errors":{"fld":["msg"],"__all__":["msg"]}}. */
        fun errorDetail(o: JSONObject?): String? {
            // A non-blank message wins outright. Otherwise the errors entries are joined in keys()
            // order, e.g. name:["required","too long"] with __all__:["taken"] gives "name:
            // required; too long; taken", and a blank result returns null.
            if (o == null) return null
            o.str("message")?.takeIf { it.isNotBlank() }?.let { return it }
            val errors = o.obj("errors") ?: return null
            return errors.keys().asSequence().map { key ->
                val value = errors.opt(key)
                val text = if (value is JSONArray) value.strings().joinToString("; ")
                else value?.toString().orEmpty()
                if (key == "__all__") text else "$key: $text"
            }.toList().joinToString("; ").takeIf { it.isNotBlank() }
        }

        /** Whether the URL parses with a non-blank host. */
        fun validBase(url: String): Boolean {
            // Uses the same normalising as base, so a string that passes here will not make the
            // constructor's toHttpUrl throw.
            val parsed = (url.trim().trimEnd(*charArrayOf()) + "/").toHttpUrlOrNull() ?: return false
            return parsed.host.isNotBlank()
        }
    }
}

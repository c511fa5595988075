/*
 * Signs a device in to the server and checks whether the server can be reached. login runs on the
 * IO dispatcher and posts the credentials, install id and device name as a form. It turns
 * transport failures and HTTP statuses into typed LoginError kinds with translated messages, and
 * turns a successful JSON body into a TokenGrant. ping times a plain GET of the server's login
 * page with 4-second limits. Both build their own client from the shared ApiClient.HTTP, so their
 * timeouts apply only to these calls.
 */
package com.dralelio.smartvision.data.api

import com.dralelio.smartvision.i18n.tr
import java.io.IOException
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.FormBody
import okhttp3.HttpUrl.Companion.toHttpUrlOrNull
import okhttp3.Request
import org.json.JSONObject

object AuthApi {

    suspend fun login(
        baseUrl: String,
        username: String,
        password: String,
        installId: String,
        deviceName: String,
    ): TokenGrant = withContext(Dispatchers.IO) {
        // Input is checked before any network work; the username is trimmed before sending, but
        // the password is sent as typed.
        if (username.isBlank() || password.isEmpty()) {
            throw LoginError(LoginError.Kind.Empty, tr("Введите логин и пароль"))
        }
        val url = "${baseUrl.trimEnd(*charArrayOf())}/api/mobile/login/".toHttpUrlOrNull()
            ?: throw LoginError(LoginError.Kind.BadUrl, tr("Адрес сервера указан неверно"))

        val request = Request.Builder()
            .url(url)
            .post(
                FormBody.Builder()
                    .add("username", username.trim())
                    .add("password", password)
                    .add("install_id", installId)
                    .add("device_name", deviceName)
                    .add("platform", "android")
                    .add("app_version", "3.3")
                    .build(),
            )
            .header("User-Agent", UA)
            .withLang()
            .build()

        // Тайм-аут чтения — 15 с.
        val client = ApiClient.HTTP.newBuilder()
            .readTimeout(15, TimeUnit.SECONDS)
            .build()
        val response = try {
            client.newCall(request).execute()
        } catch (e: IOException) {
            // networkError classifies the exception. Timeouts get a fixed message that matches the
            // 15-second read limit, and TLS and other failures keep the classified message.
            val ne = ApiClient.networkError(e)
            throw LoginError(
                when (ne.code) {
                    "timeout" -> LoginError.Kind.Timeout
                    "tls" -> LoginError.Kind.Tls
                    else -> LoginError.Kind.Network
                },
                when (ne.code) {
                    "timeout" -> tr("Сервер не ответил за 15 с. Попробуйте ещё раз.")
                    else -> ne.message ?: ""
                },
            )
        }
        // use closes the response body on every path, including the throwing branches.
        response.use {
            val body = it.body?.string().orEmpty()
            // A body that is not JSON yields null instead of throwing, so the status checks below
            // still decide the error.
            val data = runCatching { JSONObject(body) }.getOrNull()
            when {
                // The branches are checked in order, so 403 and 429 win no matter what the body
                // contains.
                it.code == 403 -> throw LoginError(LoginError.Kind.BadCredentials, tr("Неверный логин или пароль"))
                // Retry-After is read as whole seconds, so "120" gives 120; a missing or
                // non-numeric header gives 3600.
                it.code == 429 -> throw LoginError(
                    LoginError.Kind.Rate,
                    tr("Слишком много попыток входа. Подождите и попробуйте снова."),
                    it.header("Retry-After")?.toIntOrNull() ?: 3600,
                )
                it.code == 400 && data?.str("code") == "empty" ->
                    throw LoginError(LoginError.Kind.Empty, tr("Введите логин и пароль"))
                // A 404, or a 2xx response whose body is not JSON, is read as a server without the
                // mobile login endpoint.
                it.code == 404 || (it.isSuccessful && data == null) ->
                    throw LoginError(LoginError.Kind.Server, tr("Сервер не поддерживает вход приложения 3.0. Обновите сервер или проверьте адрес."))
                !it.isSuccessful ->
                    throw LoginError(LoginError.Kind.Server, tr("Сервер ответил ошибкой {code}. Попробуйте позже.", "code" to it.code))
                data == null ->
                    throw LoginError(LoginError.Kind.Server, tr("Сервер ответил не в том формате"))
                // A detail message from the body is preferred over the generic failure text.
                !data.bool("") || data.str("token").isBlank() ->
                    throw LoginError(LoginError.Kind.Server, ApiClient.errorDetail(data) ?: tr("Вход не удался"))
            }
            // Reached only when no branch threw, so data is non-null and carries a non-blank
            // token.
            data.grant()
        }
    }

    /** Проверка доступности сервера; возвращает время ответа в мс. */
    suspend fun ping(baseUrl: String): Long = withContext(Dispatchers.IO) {
        // A malformed URL is reported as an IOException, the same way an unreachable server is.
        val url = "${baseUrl.trimEnd(*charArrayOf())}/login/".toHttpUrlOrNull() ?: throw IOException("")
        // The measured time also covers building the client, connecting and TLS setup.
        val started = System.nanoTime()
        val client = ApiClient.HTTP.newBuilder()
            .connectTimeout(4, TimeUnit.SECONDS)
            .readTimeout(4, TimeUnit.SECONDS)
            .callTimeout(4, TimeUnit.SECONDS)
            .build()
        // Any status below 500, including 4xx, counts as reachable; 250,000,000 ns elapsed returns
        // 250 ms.
        client.newCall(
            Request.Builder().url(url)
                .header("User-Agent", UA).build(),
        ).execute().use { if (it.code >= 500) throw IOException("status ${it.code}") }
        (System.nanoTime() - started) / 1_000_000
    }
}

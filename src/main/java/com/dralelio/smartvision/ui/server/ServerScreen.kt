/*
 * Renders a scrolling server-connection form whose address, login and password start from the
 * values ServerConfig loads, with a blank stored address replaced by a sample one. Both buttons
 * run the same local probe, which checks the fields, signs in with AuthApi.login and then calls
 * whoami through an ApiClient holding the new token. The result is shown as a coloured status
 * line. "Проверить связь" passes an empty continuation, so it only checks. "Подключиться" passes
 * one that saves the config, sets the app's server URL and calls onSaved, and this runs only when
 * both network calls return without an exception.
 */
package com.dralelio.smartvision.ui.server

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.dralelio.smartvision.DralelioApp
import com.dralelio.smartvision.data.api.ApiClient
import com.dralelio.smartvision.data.api.AuthApi
import com.dralelio.smartvision.data.api.ServerConfig
import com.dralelio.smartvision.data.api.whoami
import com.dralelio.smartvision.ui.components.BtnVariant
import com.dralelio.smartvision.ui.components.FormLabel
import com.dralelio.smartvision.ui.components.PanoButton
import com.dralelio.smartvision.ui.components.PanoCard
import com.dralelio.smartvision.ui.components.PanoTextField
import com.dralelio.smartvision.ui.theme.Pano
import kotlinx.coroutines.launch

/** Подключение к серверу: адрес + логин/пароль, проверка связи перед сохранением. */
@Composable
fun ServerScreen(onSaved: () -> Unit, onCancel: (() -> Unit)? = null) {
    // The cast assumes the application class is DralelioApp; any other application class throws
    // ClassCastException here.
    val app = LocalContext.current.applicationContext as DralelioApp
    val scope = rememberCoroutineScope()
    // remember keeps the stored config from being reloaded on every recomposition.
    val initial = remember { ServerConfig(app).load() }

    var url by remember { mutableStateOf(initial.url.ifBlank { "https://cctv-portal.example" }) }
    var user by remember { mutableStateOf(initial.user) }
    var password by remember { mutableStateOf(initial.password) }
    // A null status hides the message line; the Boolean picks green for true and red for false.
    var status by remember { mutableStateOf<Pair<String, Boolean>?>(null) } // message, ok?
    var busy by remember { mutableStateOf(false) }

    // then runs inside the coroutine, after both requests succeed; on validation failure or an
    // exception it is skipped.
    fun probe(then: () -> Unit) {
        // Taps while a request is in flight are ignored, so at most one probe runs at a time.
        if (busy) return
        if (url.isBlank() || user.isBlank() || password.isBlank()) {
            status = "✕ Заполните адрес, логин и пароль" to false
            return
        }
        busy = true
        // Clearing the old message keeps a previous result from showing while the new check runs.
        status = null
        scope.launch {
            try {
                // The check signs in with the form's login and asks the server who that is.
                val grant = AuthApi.login(url.trim().trimEnd('/'), user.trim(), password, app.store.installId, app.deviceName())
                val me = ApiClient(url.trim().trimEnd('/'), { grant.token }).whoami()
                // A user without an account still counts as signed in, so then still runs, but the
                // message is shown in red.
                status = if (me.hasAccount)
                    "✓ Вход выполнен: ${me.username} · аккаунт «${me.accountName}» · ${me.roleTitle}" to true
                else
                    "✓ Вход выполнен: ${me.username} · аккаунт не назначен — оборудование не будет видно" to false
                then()
            } catch (e: Exception) {
                // Any exception from either call becomes a red status, using its message when it
                // has one.
                status = "✕ ${e.message ?: "Не удалось подключиться"}" to false
            } finally {
                // Resetting busy in finally re-enables probing after both success and failure.
                busy = false
            }
        }
    }

    Column(
        modifier = Modifier
            .fillMaxSize()
            .verticalScroll(rememberScrollState())
            .padding(20.dp),
        verticalArrangement = Arrangement.spacedBy(16.dp),
    ) {
        Text("Подключение к серверу", color = Pano.colors.text, fontSize = 20.sp, fontWeight = FontWeight.Bold)
        Text(
            "Приложение — клиент сервера: камеры, аналитика SLA, оповещения и трекинг берутся отсюда. " +
                "Укажите адрес и учётную запись сайта.",
            color = Pano.colors.muted, fontSize = 13.sp,
        )

        PanoCard {
            FormLabel("Адрес сервера")
            PanoTextField(url, { url = it }, Modifier.fillMaxWidth(), placeholder = "https://cctv-portal.example")
            FormLabel("Логин")
            PanoTextField(user, { user = it }, Modifier.fillMaxWidth(), placeholder = "admin")
            FormLabel("Пароль")
            PanoTextField(password, { password = it }, Modifier.fillMaxWidth(), placeholder = "", password = true)

            status?.let { (msg, ok) ->
                Text(
                    msg, fontSize = 12.sp,
                    color = if (ok) Pano.colors.green else Pano.colors.red,
                    modifier = Modifier.padding(top = 10.dp),
                )
            }
        }

        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.CenterVertically,
        ) {
            PanoButton(if (busy) "Проверка…" else "Проверить связь", { probe { } }, variant = BtnVariant.Outline)
            Spacer(Modifier.weight(1f))
            // The Cancel button appears only when the caller supplies onCancel.
            if (onCancel != null) {
                PanoButton("Отмена", onCancel, variant = BtnVariant.Outline)
                Spacer(Modifier.width(10.dp))
            }
            PanoButton(
                if (busy) "Подключение…" else "Подключиться",
                { probe {
                    // The fields are saved as entered; the trimming above applies only to the
                    // request arguments.
                    ServerConfig(app).save(url, user, password)
                    app.setServerUrl(url)
                    onSaved()
                } },
            )
        }
    }
}

package com.dralelio.smartvision.ui.ptz

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import com.dralelio.smartvision.data.api.ApiClient
import com.dralelio.smartvision.data.api.ApiError
import com.dralelio.smartvision.data.api.ptz
import com.dralelio.smartvision.i18n.tr
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

/**
 * Отправка команд привода «stop‑wins» через ОДИН последовательный воркер,
 * чтобы короткие нажатия не гонялись «движение↔стоп» между раздельными запросами.
 *
 * Хранит [status]/[bad] для статус‑строки. [close] сразу шлёт «stop» и через 3 с
 * останавливает воркер.
 */
class PtzSender(
    private val scope: CoroutineScope,
    private val api: () -> ApiClient,
    private val cameraId: Long,
) {
    var status by mutableStateOf(tr("ПРИВОД ГОТОВ"))
        private set
    var bad by mutableStateOf(false)
        private set

    // Намерение хранится в слотах, а не в канале: канал CONFLATED лишь будит воркер,
    // поэтому частые вызовы move()/stop() не теряют последнюю команду.
    private val wake = Channel<Unit>(Channel.CONFLATED)
    private var pendingMove: String? = null
    private var pendingStop = false

    // Один воркер: на каждом пробуждении сливает слоты, пока они не опустеют,
    // затем ждёт следующего пробуждения.
    private val worker: Job = scope.launch {
        // Several trySend calls before the worker wakes merge into one element; the inner loop
        // then drains both slots.
        for (ignored in wake) {
            while (true) {
                // Labelled receiver: inside launch, plain this is the coroutine scope, while
                // move() and stop() lock the PtzSender.
                val cmd = synchronized(this@PtzSender) {
                    when {
                        pendingStop -> {
                            // Стоп важнее ожидающего движения.
                            pendingStop = false
                            "stop"
                        }
                        pendingMove != null -> {
                            val b = pendingMove
                            pendingMove = null
                            b
                        }
                        else -> null
                    }
                } ?: break
                // Only ApiError is caught; any other exception ends the worker, and later commands
                // stay unsent in the slots.
                try {
                    api().ptz(cameraId, cmd)
                    bad = false
                    status = if (cmd == "stop") tr("ПРИВОД ГОТОВ") else tr("ДВИЖЕНИЕ")
                } catch (e: ApiError) {
                    bad = true
                    status = tr("НЕТ ОТВЕТА")
                }
            }
        }
    }

    fun move(dir: String) {
        // A newer direction overwrites an unsent one, so only the latest is sent.
        synchronized(this) { pendingMove = dir }
        wake.trySend(Unit)
    }

    fun stop() {
        synchronized(this) {
            pendingStop = true
            // Ожидающее движение отменяется: стоп побеждает.
            pendingMove = null
        }
        wake.trySend(Unit)
    }

    fun close() {
        stop()
        // The final stop gets up to 3 s; a request still running then is cancelled.
        scope.launch { delay(3000); worker.cancel() }
    }
}

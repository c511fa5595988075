package com.dralelio.smartvision.ui.ptz

import androidx.compose.foundation.gestures.PressGestureScope
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch

/** Повторяет направление, пока кнопка нажата (~каждые 1.2 с). */
private suspend fun CoroutineScope.repeatMove(sender: PtzSender, dir: String) {
    while (isActive) {
        sender.move(dir)
        delay(1200)
    }
}

/**
 * Привод «нажал → едет, отпустил → стоп». Пока кнопка нажата, направление
 * повторяется; [onHot] получает направление при нажатии и null при отпускании.
 * Команды уходят через [sender].
 */
suspend fun handlePress(
    scope: PressGestureScope,
    onHot: (String?) -> Unit,
    dir: String,
    sender: PtzSender,
    parentScope: CoroutineScope,
) {
    onHot(dir)
    if (dir == "stop") {
        sender.stop()
        scope.tryAwaitRelease()
        onHot(null)
        return
    }
    // The first move goes out at once, then repeats every 1200 ms until cancelled.
    val repeater = parentScope.launch { repeatMove(sender, dir) }
    try {
        scope.tryAwaitRelease()
    } finally {
        // Cancel before stop(), so a later move() cannot refill the pending slot that stop()
        // clears.
        repeater.cancel()
        sender.stop()
    }
    onHot(null)
}

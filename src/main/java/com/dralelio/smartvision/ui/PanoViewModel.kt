/*
 * Base view model that runs API calls through shared error handling and clears screen state when
 * the session changes. Subclasses use act for user actions, which report the outcome as toasts,
 * and load for fetches, which record failure in loadError. Both quietly drop unauthorized and
 * suspended errors. The session watcher starts when the model is created.
 */
package com.dralelio.smartvision.ui

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.dralelio.smartvision.DralelioApp
import com.dralelio.smartvision.data.api.ApiClient
import com.dralelio.smartvision.data.api.ApiError
import com.dralelio.smartvision.data.api.ApiSuspended
import com.dralelio.smartvision.data.api.ApiUnauthorized
import com.dralelio.smartvision.data.api.Bootstrap
import com.dralelio.smartvision.data.api.Me
import com.dralelio.smartvision.i18n.tr
import com.dralelio.smartvision.ui.components.Toasts
import kotlin.coroutines.cancellation.CancellationException
import kotlinx.coroutines.flow.drop
import kotlinx.coroutines.launch

/** Общая база: единый обработчик ошибок API + сброс состояния при смене сессии. */
abstract class PanoViewModel : ViewModel() {
    protected val app = DralelioApp.instance

    val api: ApiClient get() = app.api
    val boot: Bootstrap? get() = app.boot
    val me: Me get() = app.boot?.me ?: Me.EMPTY

    var loadError by mutableStateOf<String?>(null)
        protected set

    init {
        viewModelScope.launch {
            // drop(1) skips the first emitted value, so only later session changes call
            // resetSession.
            app.session.drop(1).collect { resetSession() }
        }
    }

    /**
     * Overrides should call super so that loadError is cleared too.
     */
    protected open fun resetSession() {
        loadError = null
    }

    /**
     * The okText toast shows only if block finishes without throwing.
     */
    protected fun act(okText: String? = null, block: suspend () -> Unit) {
        viewModelScope.launch {
            try {
                block()
                okText?.let { Toasts.ok(it) }
            } catch (e: ApiUnauthorized) {
            } catch (e: ApiSuspended) {
            } catch (e: ApiError) {
                Toasts.error(e.message ?: tr("Не удалось"))
            } catch (e: CancellationException) {
                // Leaving the screen cancels the work; that is no failure to report.
                throw e
            } catch (e: Exception) {
                Toasts.error(e.message ?: tr("Не удалось"))
            }
        }
    }

    /**
     * Returns null on a handled API failure, and success clears loadError. Unlike act, other
     * exceptions pass on to the caller.
     */
    protected suspend fun <T> load(block: suspend () -> T): T? = try {
        val result = block()
        loadError = null
        result
    } catch (e: ApiUnauthorized) {
        null
    } catch (e: ApiSuspended) {
        null
    } catch (e: ApiError) {
        loadError = e.message
        null
    }
}

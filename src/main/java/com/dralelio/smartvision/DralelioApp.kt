package com.dralelio.smartvision

import android.app.Application
import android.os.Build
import com.dralelio.smartvision.data.AuthStore
import com.dralelio.smartvision.data.api.ApiClient
import com.dralelio.smartvision.data.api.ApiError
import com.dralelio.smartvision.data.api.ApiEvents
import com.dralelio.smartvision.data.api.ApiUnauthorized
import com.dralelio.smartvision.data.api.AuthApi
import com.dralelio.smartvision.data.api.Bootstrap
import com.dralelio.smartvision.data.api.LoginError
import com.dralelio.smartvision.data.api.SERVER_URL_DEFAULT
import com.dralelio.smartvision.data.api.TokenGrant
import com.dralelio.smartvision.data.api.bootstrap
import com.dralelio.smartvision.data.api.logout
import com.dralelio.smartvision.data.api.refreshToken
import com.dralelio.smartvision.i18n.LangStore
import com.dralelio.smartvision.i18n.tr
import com.dralelio.smartvision.ui.theme.ThemeStore
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.launch

/**
 * Owns the authenticated session for the whole process. One [ApiClient] lives per
 * known server and is rebuilt whenever the URL or token changes—never per screen.
 *
 *   App start
 *   ├─ no token && no legacy credentials → SignedOut
 *   ├─ legacy credentials present        → migrate → token → Ready
 *   ├─ token present                     → verify → Ready / Offline / SignedOut
 *   └─ ApiEvents.onUnauthorized          → SignedOut (from anywhere in the app)
 */
class DralelioApp : Application(), ApiEvents {

    lateinit var store: AuthStore
        private set

    /** Current client, rebuilt on relogin. */
    @Volatile var api: ApiClient = ApiClient(SERVER_URL_DEFAULT, { null })
        private set

    /** Process-lifetime scope. Work that must outlive any screen must launch here, not in rememberCoroutineScope. */
    val appScope = CoroutineScope(SupervisorJob() + Dispatchers.Default)

    private val _auth = MutableStateFlow<Auth>(Auth.Checking)
    val auth: StateFlow<Auth> = _auth

    /** Whether the account is currently suspended. */
    private val _suspended = MutableStateFlow(false)
    val suspended: StateFlow<Boolean> = _suspended

    /** Bumped whenever a session starts or ends. */
    private val _session = MutableStateFlow(0)
    val session: StateFlow<Int> = _session

    /**
     * Null in every state except Ready.
     */
    val boot: Bootstrap? get() = (_auth.value as? Auth.Ready)?.boot

    override fun onCreate() {
        super.onCreate()
        instance = this
        store = AuthStore(this)
        LangStore.load(this, hadSignIn = store.hadSignIn)
        ThemeStore.load(this)
        // The client must exist before start, which reads api in loadBootstrap.
        rebuildClient()
        start()
    }

    private fun rebuildClient() {
        // The token is handed over as a function rather than a value, so a token saved later by
        // saveToken goes through store.token() with no rebuild here.
        api = ApiClient(store.serverUrl, { store.token() }, this)
    }

    fun start() {
        appScope.launch {
            _auth.value = Auth.Checking
            if (store.token() != null) {
                loadBootstrap()
                return@launch
            }
            // No token yet: migrate saved legacy credentials if there are any.
            val legacy = store.legacyCredentials()
            if (legacy == null) {
                _auth.value = Auth.SignedOut(store.lastUser, null)
            } else {
                migrateLegacy(legacy.first, legacy.second)
            }
        }
    }

    private suspend fun migrateLegacy(user: String, password: String) {
        try {
            val grant = AuthApi.login(store.serverUrl, user, password, store.installId, deviceName())
            store.lastUser = user
            store.saveToken(grant.token, grant.expiresAtSec, grant.refreshBeforeSec)
            // Dropped only after the token is saved, so a failure before this point keeps the
            // password for the next start.
            store.dropLegacyPassword()
            rebuildClient()
            loadBootstrap()
        } catch (e: LoginError) {
            when (e.kind) {
                // Server not reached: keep the legacy password for a later attempt.
                LoginError.Kind.Network, LoginError.Kind.Timeout, LoginError.Kind.Tls,
                LoginError.Kind.Server -> _auth.value = Auth.Offline(e.message ?: tr("Нет связи с сервером"))
                else -> {
                    // Server answered and refused. The old password is now useless, so
                    // it must not stay on disk.
                    store.dropLegacyPassword()
                    _auth.value = Auth.SignedOut(user, tr("Войдите заново: приложение перешло на новый способ входа."))
                }
            }
        }
    }

    private suspend fun loadBootstrap() {
        try {
            val boot = api.bootstrap()
            // Seed the suspension flag from the account's own /me.
            _suspended.value = boot.me.suspended
            // A new Int always differs from the last one, so collectors of session see every start
            // and end even when the Auth value repeats.
            _session.value += 1
            _auth.value = Auth.Ready(boot)
            // Start polling only for a suspended account; otherwise clear any suspension the
            // client still holds.
            if (boot.me.suspended) watchSuspended() else api.clearSuspended()
            maybeRefreshToken()
        } catch (e: ApiUnauthorized) {
            // ApiEvents already moved us to SignedOut; nothing more to do.
        } catch (e: ApiError) {
            _auth.value = Auth.Offline(e.message ?: tr("Нет связи с сервером"))
        }
    }

    /** Refresh the token once it is inside its refresh window. */
    private fun maybeRefreshToken() {
        val nowSec = System.currentTimeMillis() / 1000
        // Refresh once the time left is at most refreshBeforeSec. With expiry 10_000,
        // refreshBeforeSec 600 and now 9_500, 500 ≤ 600 refreshes; at now 9_000, 1_000 > 600
        // returns.
        if (store.tokenExpiresAt - nowSec > store.refreshBeforeSec) return
        appScope.launch {
            runCatching { api.refreshToken() }
                .onSuccess { store.saveToken(it.token, it.expiresAtSec, it.refreshBeforeSec) }
            // A failed refresh is ignored; the current token stays in use.
        }
    }

    /**
     * Logs in, stores the token and then loads the bootstrap in the process scope.
     */
    suspend fun signIn(url: String, user: String, password: String): TokenGrant {
        // Normalized before login so that the URL logged into is the one saved.
        val serverUrl = AuthStore.normalizeUrl(url)
        // May throw LoginError—the caller maps it to a human message. Nothing is
        // saved before the login succeeds.
        val grant = AuthApi.login(serverUrl, user, password, store.installId, deviceName())
        store.serverUrl = serverUrl
        store.lastUser = user.trim()
        store.saveToken(grant.token, grant.expiresAtSec, grant.refreshBeforeSec)
        store.dropLegacyPassword()
        rebuildClient()
        // Checking until loadBootstrap sets Ready or Offline. An ApiUnauthorized there is left to
        // onUnauthorized.
        _auth.value = Auth.Checking
        // Bootstrap runs in the process scope, not the caller's.
        appScope.launch { loadBootstrap() }
        return grant
    }

    fun signOut(message: String? = null) {
        // Revoke server-side without waiting for it; the token is read now, before it is cleared.
        val token = store.token()
        val dying = ApiClient(store.serverUrl, { token })
        appScope.launch { runCatching { dying.logout() } }
        store.clearToken()
        rebuildClient()
        suspendPoll?.cancel()
        _suspended.value = false
        _session.value += 1
        _auth.value = Auth.SignedOut(store.lastUser, message)
    }

    fun setServerUrl(url: String) {
        store.serverUrl = url
        rebuildClient()
    }

    // ── ApiEvents ────────────────────────────────────────────────────────────────

    override fun onUnauthorized(code: String?, message: String) {
        // Already signed out? Another request raced us here—say nothing twice.
        if (_auth.value is Auth.SignedOut) return
        store.clearToken()
        rebuildClient()
        suspendPoll?.cancel()
        _session.value += 1
        _auth.value = Auth.SignedOut(
            store.lastUser,
            // Known codes get their own text; anything else keeps the server's message.
            when (code) {
                "expired" -> tr("Срок входа вышел. Войдите заново.")
                "inactive" -> tr("Учётная запись отключена.")
                "revoked" -> tr("Этот телефон отключён от учётной записи. Войдите заново.")
                else -> message
            },
        )
    }

    override fun onSuspended(on: Boolean) {
        // Super-admins are never locked out.
        if (boot?.me?.isSuperuser == true) return
        if (_suspended.value != on) _suspended.value = on
        if (on) watchSuspended()
    }

    /**
     * Poll once a minute while locked, so the wall drops on its own when access is
     * restored.
     */
    private var suspendPoll: Job? = null
    private fun watchSuspended() {
        // At most one poll runs at a time.
        if (suspendPoll?.isActive == true) return
        suspendPoll = appScope.launch {
            while (true) {
                // Waiting comes first, so the first check is a full minute after locking.
                delay(60_000)
                // A failed read waits another minute instead of ending the poll.
                val fresh = runCatching { api.bootstrap() }.getOrNull() ?: continue
                if (!fresh.me.suspended) {
                    // Only a clean read of an *active* account unlocks—so a timeout or a
                    // dropped signal never flips someone open who is still suspended.
                    api.clearSuspended()
                    _suspended.value = false
                    _auth.value = Auth.Ready(fresh)
                    return@launch
                }
            }
        }
    }

    /** Re-checks access on demand instead of waiting for the next poll. */
    fun recheckAccess() {
        appScope.launch {
            // On failure nothing changes, and the poll keeps running.
            val fresh = runCatching { api.bootstrap() }.getOrNull() ?: return@launch
            if (!fresh.me.suspended) {
                api.clearSuspended()
                _suspended.value = false
                suspendPoll?.cancel()
            }
            // Set even when still suspended, so Ready carries the fresh bootstrap.
            _auth.value = Auth.Ready(fresh)
        }
    }

    fun deviceName(): String {
        val m = Build.MODEL ?: ""
        // MODEL "Pixel 7" with MANUFACTURER "google" gives "Google Pixel 7". With an empty
        // manufacturer startsWith is true, so the model alone is returned.
        val mf = (Build.MANUFACTURER ?: "").replaceFirstChar { it.uppercase() }
        // Skip the manufacturer when the model already starts with it.
        return if (m.startsWith(mf, ignoreCase = true)) m else "$mf $m".trim()
    }

    companion object {
        lateinit var instance: DralelioApp
            private set
    }
}

// Stand-in for the monitoring server the app talks to (the real one commands cameras, relays and
// trackers, so it is not rebuilt here). It answers the app's own API calls from an in-memory state
// seeded from stubs/seed.json; what the app sends changes that state and later reads answer from
// it. It runs inside the test JVM on 127.0.0.1 and a free port; the app is pointed at it through
// its own server-address setting.
package com.dralelio.smartvision.stubs

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.io.File
import java.net.InetSocketAddress
import java.net.URLDecoder
import java.time.Instant
import java.time.OffsetDateTime
import java.time.ZoneOffset
import java.util.UUID
import org.json.JSONArray
import org.json.JSONObject

/** One request as the handlers see it. [user] is the signed-in user, when the token is valid. */
class Call(
    val method: String,
    val path: String,
    val query: Map<String, String>,
    val form: Map<String, List<String>>,
    val files: Map<String, FilePart>,
    val headers: Map<String, String>,
    val user: JSONObject?,
    val session: JSONObject?,
) {
    fun param(key: String): String? = form[key]?.firstOrNull() ?: query[key]
    fun has(key: String): Boolean = form.containsKey(key)
    fun flag(key: String): Boolean = param(key) in setOf("true", "1", "on")
}

class FilePart(val name: String, val mime: String, val bytes: ByteArray)

/** A reply: JSON by default, raw bytes when [bytes] is set. */
class Reply(
    val status: Int = 200,
    val json: JSONObject? = JSONObject(),
    val bytes: ByteArray? = null,
    val contentType: String = "application/json",
    val headers: Map<String, String> = emptyMap(),
)

fun ok(json: JSONObject = JSONObject()) = Reply(json = json)
fun error(status: Int, message: String, code: String = "") =
    Reply(status, JSONObject().put("message", message).put("code", code))
fun notFound() = error(404, "Not found", "not_found")

private class Route(val method: String, val pattern: Regex, val auth: Boolean, val handle: (Call, List<String>) -> Reply)

class StubServer(seedFile: File = File("stubs/seed.json")) : AutoCloseable {
    /** The whole server state, seeded from the data file. */
    val db: JSONObject = JSONObject(seedFile.readText())
    /** Every request the app made, as "METHOD /path", for tests that check what was sent. */
    val log = mutableListOf<String>()

    private val routes = mutableListOf<Route>()
    private var closed = false
    private val http = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)
    val url: String get() = "http://127.0.0.1:${http.address.port}"

    init {
        coreRoutes()
        billingRoutes()
        usersRoutes()
        geofencesRoutes()
        objectsRoutes()
        retransRoutes()
        reportsRoutes()
        videoRoutes()
        dashboardRoutes(); alertsRoutes()
        gateRoutes()
        trackingRoutes()
        buildingsRoutes()
        http.createContext("/") { ex -> synchronized(this) { if (closed) ex.close() else serve(ex) } }
        http.start()
    }

    /** Registers a handler; groups of the path regex come in as the list. */
    fun route(method: String, path: String, auth: Boolean = true, handle: (Call, List<String>) -> Reply) {
        routes += Route(method, Regex(path), auth, handle)
    }

    /** Stops once the reply being written is out, so a test's end never cuts a body short. */
    override fun close() { synchronized(this) { closed = true }; http.stop(0) }

    // ── data helpers for the route files ──

    fun table(name: String): JSONArray = db.optJSONArray(name) ?: JSONArray().also { db.put(name, it) }
    fun rows(name: String): List<JSONObject> = table(name).let { t -> (0 until t.length()).map { t.getJSONObject(it) } }
    fun row(name: String, id: Long): JSONObject? = rows(name).firstOrNull { it.optLong("id") == id }
    fun nextId(name: String): Long = (rows(name).maxOfOrNull { it.optLong("id") } ?: 0) + 1
    fun insert(name: String, o: JSONObject): JSONObject = o.also { if (!it.has("id")) it.put("id", nextId(name)); table(name).put(it) }
    fun delete(name: String, id: Long): Boolean {
        val t = table(name)
        for (i in 0 until t.length()) if (t.getJSONObject(i).optLong("id") == id) { t.remove(i); return true }
        return false
    }
    fun account(id: Long): JSONObject? = row("accounts", id)
    fun nowIso(): String = OffsetDateTime.now(ZoneOffset.UTC).withNano(0).toString()

    // ── HTTP ──

    private fun serve(ex: HttpExchange) {
        val reply = try { dispatch(ex) } catch (e: Exception) { error(500, e.toString()) }
        reply.headers.forEach { (k, v) -> ex.responseHeaders.add(k, v) }
        val body = reply.bytes ?: reply.json?.toString()?.toByteArray() ?: ByteArray(0)
        ex.responseHeaders.add("Content-Type", reply.contentType)
        // No reuse of a connection the server may already have dropped (a POST on it is not retried).
        ex.responseHeaders.add("Connection", "close")
        ex.sendResponseHeaders(reply.status, if (body.isEmpty()) -1 else body.size.toLong())
        if (body.isNotEmpty()) ex.responseBody.use { it.write(body) } else ex.close()
    }

    private fun dispatch(ex: HttpExchange): Reply {
        val method = ex.requestMethod
        val path = ex.requestURI.rawPath
        log += "$method $path"
        val query = parseForm(ex.requestURI.rawQuery.orEmpty()).mapValues { it.value.first() }
        val body = ex.requestBody.readBytes()
        val type = ex.requestHeaders.getFirst("Content-Type").orEmpty()
        val files = HashMap<String, FilePart>()
        val form = when {
            type.startsWith("multipart/form-data") -> parseMultipart(body, type.substringAfter("boundary="), files)
            else -> parseForm(String(body))
        }
        val headers = ex.requestHeaders.entries.associate { it.key.lowercase() to it.value.first() }
        val route = routes.firstOrNull { it.method == method && it.pattern.matches(path) }
        var user: JSONObject? = null
        var session: JSONObject? = null
        // Unknown paths are checked like the API's own: the 401/402 rules come before the 404.
        if (route?.auth != false) {
            val token = headers["authorization"]?.removePrefix("Pano ")
                ?: return error(401, "Authentication required", "missing")
            session = rows("sessions").firstOrNull { it.optString("token") == token }
                ?: return error(401, "Unknown token", "invalid")
            if (session.optBoolean("revoked")) return error(401, "Device disconnected", "revoked")
            user = rows("users").first { it.optString("username") == session.optString("username") }
            if (!user.optBoolean("is_active", true)) return error(401, "Account disabled", "inactive")
            // The billing pages too: a suspended account opens them to pay.
            val exempt = listOf("/api/billing/", "/api/whoami/", "/api/app/bootstrap/", "/api/mobile/", "/billing/", "/offer/")
            if (suspended(user) && exempt.none { path.startsWith(it) }) {
                return error(402, "Access suspended for non-payment", "suspended")
            }
            session.put("last_seen", nowIso())
        }
        if (route == null) return notFound()
        val groups = route.pattern.matchEntire(path)!!.groupValues.drop(1)
        return route.handle(Call(method, path, query, form, files, headers, user, session), groups)
    }

    fun suspended(user: JSONObject): Boolean =
        !user.optBoolean("is_superuser") && user.has("account_id") &&
            account(user.getLong("account_id"))?.optString("billing_status") == "suspended"

    private fun parseForm(s: String): Map<String, List<String>> {
        val out = LinkedHashMap<String, MutableList<String>>()
        for (pair in s.split('&')) {
            if (pair.isEmpty()) continue
            val k = URLDecoder.decode(pair.substringBefore('='), "UTF-8")
            val v = URLDecoder.decode(pair.substringAfter('=', ""), "UTF-8")
            out.getOrPut(k) { mutableListOf() } += v
        }
        return out
    }

    private fun parseMultipart(body: ByteArray, boundary: String, files: MutableMap<String, FilePart>): Map<String, List<String>> {
        val out = LinkedHashMap<String, MutableList<String>>()
        val text = String(body, Charsets.ISO_8859_1)
        for (part in text.split("--$boundary")) {
            val head = part.substringBefore("\r\n\r\n", "")
            if (head.isBlank()) continue
            val content = part.substringAfter("\r\n\r\n").removeSuffix("\r\n")
            val name = Regex("name=\"([^\"]*)\"").find(head)?.groupValues?.get(1) ?: continue
            val filename = Regex("filename=\"([^\"]*)\"").find(head)?.groupValues?.get(1)
            if (filename != null) {
                val mime = Regex("Content-Type: (\\S+)", RegexOption.IGNORE_CASE).find(head)?.groupValues?.get(1).orEmpty()
                files[name] = FilePart(filename, mime, content.toByteArray(Charsets.ISO_8859_1))
            } else {
                out.getOrPut(name) { mutableListOf() } += String(content.toByteArray(Charsets.ISO_8859_1), Charsets.UTF_8)
            }
        }
        return out
    }

    // ── sign-in, session, bootstrap ──

    fun me(user: JSONObject): JSONObject {
        val acc = user.optLong("account_id", 0).takeIf { user.has("account_id") }?.let { account(it) }
        return JSONObject()
            .put("username", user.getString("username"))
            .put("is_superuser", user.optBoolean("is_superuser"))
            .put("account", acc?.let { JSONObject().put("id", it.getLong("id")).put("name", it.getString("name")) } ?: JSONObject.NULL)
            .put("role", user.optString("role", "none"))
            .put("role_title", db.getJSONObject("role_titles").optString(user.optString("role")))
            .put("can_edit", user.optString("role") in setOf("owner", "operator") || user.optBoolean("is_superuser"))
            .put("can_manage_users", user.optString("role") == "owner" || user.optBoolean("is_superuser"))
            .put("billing_status", acc?.optString("billing_status").orEmpty())
    }

    private fun device(s: JSONObject, current: Boolean) = JSONObject()
        .put("id", s.getLong("id")).put("name", s.optString("device_name")).put("platform", s.optString("platform"))
        .put("app_version", s.optString("app_version")).put("created_at", s.optString("created_at"))
        .put("last_seen", s.optString("last_seen")).put("current", current)

    private fun grant(s: JSONObject, user: JSONObject): JSONObject {
        val ttl = db.getJSONObject("config").getLong("token_ttl_sec")
        // The app reads its success flag under the empty key.
        return JSONObject().put("", true).put("token", s.getString("token"))
            .put("expires_at", OffsetDateTime.ofInstant(Instant.ofEpochSecond(s.getLong("issued") + ttl), ZoneOffset.UTC).toString())
            .put("refresh_before_sec", db.getJSONObject("config").getLong("refresh_before_sec"))
            .put("whoami", me(user))
    }

    private fun newSession(username: String, c: Call): JSONObject {
        // One entry per install: signing in again on the same phone replaces its token.
        val install = c.param("install_id").orEmpty()
        rows("sessions").filter { it.optString("install_id") == install && it.optString("username") == username && install.isNotEmpty() }
            .forEach { it.put("revoked", true).put("replaced", true) }
        return insert("sessions", JSONObject()
            .put("token", UUID.randomUUID().toString().replace("-", "")).put("username", username)
            .put("install_id", install).put("device_name", c.param("device_name").orEmpty())
            .put("platform", c.param("platform").orEmpty()).put("app_version", c.param("app_version").orEmpty())
            .put("issued", Instant.now().epochSecond).put("created_at", nowIso()).put("last_seen", nowIso()))
    }

    private fun coreRoutes() {
        route("GET", "/login/", auth = false) { _, _ -> Reply(json = null, bytes = "<html>login</html>".toByteArray(), contentType = "text/html") }
        route("POST", "/api/mobile/login/", auth = false) { c, _ ->
            val username = c.param("username").orEmpty()
            val password = c.param("password").orEmpty()
            if (username.isBlank() || password.isEmpty()) return@route error(400, "Empty login or password", "empty")
            // Too many wrong passwords in a row lock the login for a while.
            val failures = db.getJSONObject("login_failures")
            val config = db.getJSONObject("config")
            val lockedFor = failures.optLong("$username.until") - Instant.now().epochSecond
            if (lockedFor > 0) return@route Reply(429, JSONObject().put("message", "Too many attempts"), headers = mapOf("Retry-After" to "$lockedFor"))
            val user = rows("users").firstOrNull { it.getString("username") == username && it.getString("password") == password }
            if (user == null) {
                val n = failures.optInt(username) + 1
                failures.put(username, n)
                if (n >= config.getInt("login_attempts")) {
                    failures.put(username, 0).put("$username.until", Instant.now().epochSecond + config.getLong("login_lock_sec"))
                }
                return@route error(403, "Wrong login or password", "credentials")
            }
            failures.remove(username)
            if (!user.optBoolean("is_active", true)) return@route error(403, "Account disabled", "inactive")
            ok(grant(newSession(username, c), user))
        }
        route("POST", "/api/mobile/refresh/") { c, _ ->
            c.session!!.put("revoked", true).put("replaced", true)
            val fresh = insert("sessions", JSONObject(c.session.toString()).put("id", nextId("sessions"))
                .put("revoked", false).put("replaced", false)
                .put("token", UUID.randomUUID().toString().replace("-", "")).put("issued", Instant.now().epochSecond))
            ok(grant(fresh, c.user!!))
        }
        route("POST", "/api/mobile/logout/") { c, _ -> c.session!!.put("revoked", true).put("replaced", true); ok() }
        route("GET", "/api/mobile/devices/") { c, _ ->
            val mine = rows("sessions").filter { it.optString("username") == c.user!!.getString("username") && !it.optBoolean("revoked") }
            ok(JSONObject().put("devices", JSONArray(mine.map { device(it, it === c.session) })))
        }
        route("POST", "/api/mobile/devices/(\\d+)/revoke/") { c, g ->
            val s = row("sessions", g[0].toLong())?.takeIf { it.optString("username") == c.user!!.getString("username") }
                ?: return@route notFound()
            s.put("revoked", true)
            ok()
        }
        route("GET", "/api/whoami/") { c, _ -> ok(me(c.user!!)) }
        route("GET", "/api/mobile/update/") { _, _ -> ok(JSONObject(db.getJSONObject("update").toString())) }
        route("GET", "/media/app/update.apk") { _, _ ->
            // The package the manifest names: bytes of the size it states.
            Reply(json = null, bytes = ByteArray(db.getJSONObject("update").getInt("size")) { (it % 251).toByte() },
                contentType = "application/vnd.android.package-archive")
        }
        route("GET", "/api/app/bootstrap/") { c, _ ->
            val boot = JSONObject(db.getJSONObject("bootstrap").toString())
            val me = me(c.user!!)
            boot.put("whoami", me).put("billing_status", me.getString("billing_status"))
            boot.put("device", device(c.session!!, true))
            val ptz = rows("cameras").filter { it.optBoolean("ptz") }.map { it.getLong("id") }
            boot.put("video", JSONObject().put("ptz_ids", JSONArray(ptz)))
            ok(boot)
        }
    }
}

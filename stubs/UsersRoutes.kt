// Stand-in for the server's account users endpoints (part of the stand-in server, see
// StubServer.kt): the members of the caller's account live in db.users, the assignable roles come
// from db.role_titles.
package com.dralelio.smartvision.stubs

import org.json.JSONArray
import org.json.JSONObject

internal fun StubServer.usersRoutes() {
    // The owner is named by the administrator, so an account manager hands out the other roles.
    fun assignable() = db.getJSONObject("role_titles").keys().asSequence().filter { it != "owner" }.toList()
    fun members(user: JSONObject) = rows("users").filter { it.optLong("account_id") == user.optLong("account_id") }
    // The last sign-in is the newest session the user opened.
    fun lastLogin(u: JSONObject) =
        rows("sessions").filter { it.optString("username") == u.getString("username") }.maxOfOrNull { it.optString("created_at") }
    fun passwordError(password: String) =
        if (password.length < 8) error(400, "The password must be at least 8 characters", "password") else null

    route("GET", "/api/account/users/") { c, _ ->
        val titles = db.getJSONObject("role_titles")
        val list = members(c.user!!).map { u ->
            JSONObject().put("id", u.getLong("id")).put("username", u.getString("username"))
                .put("role", u.optString("role")).put("role_title", titles.optString(u.optString("role")))
                .put("is_active", u.optBoolean("is_active", true)).put("is_me", u.getLong("id") == c.user.getLong("id"))
                .put("last_login", lastLogin(u).orEmpty())
        }
        val roles = assignable().map { JSONObject().put("role", it).put("title", titles.getString(it)) }
        ok(JSONObject().put("members", JSONArray(list)).put("assignable_roles", JSONArray(roles))
            .put("can_manage_users", me(c.user).getBoolean("can_manage_users")))
    }
    route("POST", "/api/account/users/create/") { c, _ ->
        val username = c.param("username").orEmpty()
        val password = c.param("password").orEmpty()
        val role = c.param("role").orEmpty()
        if (username.isBlank() || password.isEmpty() || role.isBlank()) return@route error(400, "Fill in login, password and role", "empty")
        if (rows("users").any { it.getString("username") == username }) return@route error(400, "This login is already taken", "taken")
        passwordError(password)?.let { return@route it }
        insert("users", JSONObject().put("username", username).put("password", password)
            .put("account_id", c.user!!.getLong("account_id")).put("role", role).put("is_active", true))
        ok()
    }
    route("POST", "/api/account/users/(\\d+)/update/") { c, g ->
        val u = members(c.user!!).firstOrNull { it.getLong("id") == g[0].toLong() } ?: return@route notFound()
        u.put("role", c.param("role") ?: u.optString("role"))
        if (c.has("is_active")) u.put("is_active", c.flag("is_active"))
        ok()
    }
    route("POST", "/api/account/users/(\\d+)/password/") { c, g ->
        val u = members(c.user!!).firstOrNull { it.getLong("id") == g[0].toLong() } ?: return@route notFound()
        val password = c.param("password").orEmpty()
        passwordError(password)?.let { return@route it }
        u.put("password", password)
        ok()
    }
}

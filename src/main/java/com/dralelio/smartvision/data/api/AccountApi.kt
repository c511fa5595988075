/*
 * Extension calls for account users: members() reads the member list, the assignable role and
 * title pairs, and the manage flag in one GET, while the other three send form POSTs and ignore
 * the reply body.
 */
package com.dralelio.smartvision.data.api

/** Участники аккаунта, назначаемые роли и право управления пользователями. */
suspend fun ApiClient.members(): Members {
    val j = get("/api/account/users/")
    val items = objects(j.arr("members")).map(Member::from)
    val roles = objects(j.arr("assignable_roles")).map { it.str("role") to it.str("title") }
    return Members(items, roles, j.bool("can_manage_users"))
}

suspend fun ApiClient.memberCreate(username: String, password: String, role: String) {
    post("/api/account/users/create/",
        mapOf("username" to username, "password" to password, "role" to role))
}

suspend fun ApiClient.memberUpdate(id: Long, role: String, active: Boolean? = null) {
    val body = mutableMapOf("role" to role)
    // The is_active field is sent only when active is given, so a null updates the role alone.
    if (active != null) body["is_active"] = if (active) "true" else "false"
    post("/api/account/users/$id/update/", body)
}

suspend fun ApiClient.memberPassword(id: Long, password: String) {
    post("/api/account/users/$id/password/", mapOf("password" to password))
}

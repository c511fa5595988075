/*
 * Models a user's account link, role, edit and user-management permissions and billing status,
 * parsed from one JSON object by from, where account fields come from a nested object.
 */
package com.dralelio.smartvision.data.api

import org.json.JSONObject

data class Me(
    val username: String,
    val isSuperuser: Boolean,
    val accountName: String?,
    val accountId: Long?,
    val role: String,
    val roleTitle: String,
    val canEdit: Boolean,
    val canManageUsers: Boolean,
    val billingStatus: String
) {
    /**
     * False when the nested account object is absent or its id reads as null, since from fills
     * accountId through a safe call.
     */
    val hasAccount get() = accountId != null

    /** True when billing is suspended; superusers are never treated as suspended. */
    val suspended get() = billingStatus == "suspended" && !isSuperuser

    companion object {
        /**
         * Blank value with role "none" and every flag false, so hasAccount and suspended both read
         * false.
         */
        val EMPTY = Me("", false, null, null, "none", "", false, false, "")

        fun from(o: JSONObject): Me {
            val account = o.obj("account")
            return Me(
                o.str("username"),
                o.bool("is_superuser"),
                account?.strOrNull("name"),
                account?.lng("id"),
                o.str("role", "none"),
                o.str("role_title"),
                o.bool("can_edit"),
                o.bool("can_manage_users"),
                o.str("billing_status")
            )
        }
    }
}

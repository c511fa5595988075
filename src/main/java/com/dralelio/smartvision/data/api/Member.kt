/*
 * Parses one account member from a JSON object whose keys are snake_case.
 */
package com.dralelio.smartvision.data.api

import org.json.JSONObject

/**
 * One account member. [isMe] is read as-is from the JSON.
 */
data class Member(
    val id: Long,
    val username: String,
    val role: String,
    val roleTitle: String,
    val isActive: Boolean,
    val isMe: Boolean,
    val lastLogin: String
) {
    companion object {
        /**
         * A missing or null id becomes 0L, and is_active is read with true as its default
         * argument.
         */
        fun from(o: JSONObject) = Member(
            o.lng("id") ?: 0L,
            o.str("username"),
            o.str("role"),
            o.str("role_title"),
            o.bool("is_active", true),
            o.bool("is_me"),
            o.str("last_login")
        )
    }
}

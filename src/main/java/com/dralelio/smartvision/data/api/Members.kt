/*
 * Groups a member list, role string pairs and a canManage flag into one value.
 */
package com.dralelio.smartvision.data.api

data class Members(val members: List<Member>, val roles: List<Pair<String, String>>, val canManage: Boolean)

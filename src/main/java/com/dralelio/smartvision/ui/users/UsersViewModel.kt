/*
 * Holds the user-management screen state: the loaded member list, a create flag and the member
 * being edited. The create, role and active-flag calls go to the api and then reload, so the list
 * and the edited member follow the server.
 */
package com.dralelio.smartvision.ui.users

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue

import com.dralelio.smartvision.data.api.Member
import com.dralelio.smartvision.data.api.Members
import com.dralelio.smartvision.data.api.memberCreate
import com.dralelio.smartvision.data.api.memberPassword
import com.dralelio.smartvision.data.api.memberUpdate
import com.dralelio.smartvision.data.api.members
import com.dralelio.smartvision.i18n.tr
import com.dralelio.smartvision.ui.PanoViewModel

class UsersViewModel: PanoViewModel() {
    var data by mutableStateOf<Members?>(null); private set
    var creating by mutableStateOf(false)
    var editing by mutableStateOf<Member?>(null)

    override fun resetSession() { super.resetSession(); data = null; creating = false; editing = null }

    suspend fun reload() {
        // If load yields null, returns early and leaves the current data and editing as they were.
        val m = load { api.members() } ?: return
        data = m
        // Re-finds the edited member by id in the fresh list; if that id is gone, editing becomes
        // null.
        editing = editing?.let { cur -> m.members.find { it.id == cur.id } }
    }

    suspend fun create(username: String, password: String, role: String) {
        api.memberCreate(username, password, role); reload()
    }
    /**
     * Unlike the other changes, this does not reload.
     */
    suspend fun setPassword(m: Member, password: String) { api.memberPassword(m.id, password) }
    fun setRole(m: Member, role: String) {
        act(tr("Роль изменена")) {
            api.memberUpdate(m.id, role); reload()
        }
    }
    fun setActive(m: Member, on: Boolean) {
        // Passes the member's current role unchanged along with the new active flag.
        act(
            if (on) tr("Вход разрешён") else tr("Пользователь отключён")
        ) { api.memberUpdate(m.id, m.role, on); reload() }
    }

    /**
     * True only when the viewer can manage, the member is not the viewer, and the member's role
     * matches the first value of some roles pair; the canManage check has already ruled out null
     * data.
     */
    fun editable(m: Member): Boolean =
        data?.canManage == true && !m.isMe && data!!.roles.any { it.first == m.role }
}

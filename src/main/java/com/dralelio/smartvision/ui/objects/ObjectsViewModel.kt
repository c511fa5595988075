/*
 * Keeps Compose state for the objects screen: the object list, expanded row ids, and the card
 * being edited or created. poll refreshes the list, while delete, edit and pull run their API
 * calls through act; pull then relaunches poll.
 */
package com.dralelio.smartvision.ui.objects

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.lifecycle.viewModelScope

import com.dralelio.smartvision.data.api.ObjCard
import com.dralelio.smartvision.data.api.ObjRow
import com.dralelio.smartvision.data.api.deleteObject
import com.dralelio.smartvision.data.api.objectCard
import com.dralelio.smartvision.data.api.objects
import com.dralelio.smartvision.data.api.pullTrunkCameras
import com.dralelio.smartvision.i18n.tr
import com.dralelio.smartvision.ui.PanoViewModel
import com.dralelio.smartvision.ui.components.Toasts

import kotlinx.coroutines.launch

class ObjectsViewModel : PanoViewModel() {
    var rows by mutableStateOf<List<ObjRow>>(emptyList()); private set
    var loaded by mutableStateOf(false); private set
    /**
     * Expanded row ids; toggle adds an absent id or removes a present one.
     */
    var open by mutableStateOf<Set<Long>>(emptySet()); private set
    var editing by mutableStateOf<ObjCard?>(null)      // открыта карточка объекта
    var creating by mutableStateOf(false)              // режим создания объекта

    override fun resetSession() {
        super.resetSession()
        rows = emptyList(); loaded = false; open = emptySet(); editing = null; creating = false
    }

    suspend fun poll() {
        // A null result keeps the previous rows, yet loaded still becomes true.
        load { api.objects() }?.let { rows = it }
        loaded = true
    }

    fun toggle(id: Long) { open = if (id in open) open - id else open + id }

    fun edit(id: Long) = act { editing = api.objectCard(id, "1h") }

    fun delete(id: Long) = act(tr("Объект удалён")) {
        // Removes the row locally rather than re-polling the whole list.
        api.deleteObject(id); rows = rows.filter { it.id != id }
    }

    fun pull(id: Long) = act {
        val n = api.pullTrunkCameras(id)
        Toasts.ok(if (n > 0) tr("Добавлено камер: {n}", "n" to n) else tr("Новых камер у транка нет"))
        // poll is suspend, so it runs in its own coroutine.
        viewModelScope.launch { poll() }   // перечитать список объектов
    }
}

/*
 * Keeps the state of one retranslator's detail card in Compose state: its row from the full list,
 * its objects, jobs and events, and unsaved object edits. bind picks the id and clears everything.
 * The suspend loaders then fill each piece through load, and they return early without changing
 * state when load gives null. Actions run inside act, and most reload whatever they changed.
 * Object edits stay in draft until saveObjects sends them.
 */
package com.dralelio.smartvision.ui.retrans

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import com.dralelio.smartvision.data.api.RetransDicts
import com.dralelio.smartvision.data.api.Retranslator
import com.dralelio.smartvision.data.api.RtEvent
import com.dralelio.smartvision.data.api.RtJob
import com.dralelio.smartvision.data.api.RtObject
import com.dralelio.smartvision.data.api.retranslatorEvents
import com.dralelio.smartvision.data.api.retranslatorJobCancel
import com.dralelio.smartvision.data.api.retranslatorJobCreate
import com.dralelio.smartvision.data.api.retranslatorJobs
import com.dralelio.smartvision.data.api.retranslatorDelete
import com.dralelio.smartvision.data.api.retranslatorObjects
import com.dralelio.smartvision.data.api.retranslatorObjectsSave
import com.dralelio.smartvision.data.api.retranslatorRewind
import com.dralelio.smartvision.data.api.retranslatorToggle
import com.dralelio.smartvision.data.api.retranslators
import com.dralelio.smartvision.i18n.tr
import com.dralelio.smartvision.ui.PanoViewModel
import com.dralelio.smartvision.ui.components.Toasts
import com.dralelio.smartvision.ui.components.fmtUtcNaive

class RetransCardViewModel : PanoViewModel() {

    var id = 0L
        private set
    var row by mutableStateOf<Retranslator?>(null)
        private set
    var gone by mutableStateOf(false)             // ретранслятора с этим id нет в общем списке
        private set

    var tab by mutableStateOf(RtTab.Objects)

    /** объекты ретранслятора */
    var objects by mutableStateOf<List<RtObject>?>(null)
        private set
    /** несохранённые правки по объектам (id → копия с правками) */
    val draft = mutableStateMapOf<Long, RtObject>()

    var jobs by mutableStateOf<List<RtJob>?>(null)
        private set
    var events by mutableStateOf<List<RtEvent>?>(null)
        private set

    val dicts: RetransDicts
        get() = RetransDicts.from(boot?.raw)

    fun bind(pk: Long) {
        // Binding the same id again keeps loaded data and drafts. A new id wipes them so the card
        // does not show data from the previous retranslator.
        if (id == pk) return
        id = pk
        row = null; gone = false; objects = null; jobs = null; events = null
        draft.clear()
    }

    override fun resetSession() {
        super.resetSession()
        // Unlike bind, this keeps id and gone.
        row = null; objects = null; jobs = null; events = null
        draft.clear()
    }

    suspend fun loadRow() {
        // Fetches the whole "all" list and finds this id in it. gone changes only after a
        // successful load, so a failed load leaves it as it was.
        val all = load { api.retranslators("all") } ?: return
        row = all.firstOrNull { it.id == id }
        gone = (row == null)
    }

    suspend fun loadObjects() {
        val r = load { api.retranslatorObjects(id) } ?: return
        objects = r.objects
    }

    suspend fun loadJobs() { load { api.retranslatorJobs(id) }?.let { jobs = it } }
    suspend fun loadEvents() { load { api.retranslatorEvents(id) }?.let { events = it } }

    fun toggle(on: Boolean) = act(if (on) tr("Ретранслятор включён") else tr("Ретранслятор выключен")) {
        api.retranslatorToggle(id, on); loadRow()
    }

    /** «с текущего момента» — пропустить уже накопленные записи */
    fun rewind() = act {
        val skipped = api.retranslatorRewind(id)
        Toasts.ok(tr("Отсчёт с текущего момента, пропущено записей: {skipped}", "skipped" to skipped))
        loadRow(); loadEvents()
    }

    fun delete(done: () -> Unit) = act(tr("Ретранслятор удалён")) {
        // done runs only after the delete call returns. id and the loaded state stay as they were.
        api.retranslatorDelete(id); done()
    }

    /** сохраняет все правки по объектам одним запросом */
    fun saveObjects() = act {
        // Sends every loaded object and swaps in its drafted copy where one exists. With objects
        // 1, 2, 3 and a draft for 2, it sends 1, edited 2 and 3. If objects is not loaded yet, it
        // sends an empty list.
        val payload = (objects ?: emptyList()).map { draft[it.id] ?: it }
        val saved = api.retranslatorObjectsSave(id, payload)
        // Drafts are cleared before the reload so that stale edits do not shadow the fresh
        // objects.
        draft.clear()
        loadObjects()
        Toasts.ok(if (saved > 0) tr("Сохранено объектов: {n}", "n" to saved) else tr("Изменений нет"))
    }

    /**
     * Runs outside act, so failures reach the caller. Both bounds are epoch milliseconds formatted
     * by fmtUtcNaive.
     */
    suspend fun createJob(startMs: Long, endMs: Long) {
        api.retranslatorJobCreate(id, fmtUtcNaive(startMs), fmtUtcNaive(endMs))
        loadJobs()
    }

    fun cancelJob(job: RtJob) = act(tr("Досылка отменена")) {
        api.retranslatorJobCancel(id, job.id); loadJobs()
    }
}

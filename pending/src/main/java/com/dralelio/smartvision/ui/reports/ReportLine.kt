package com.dralelio.smartvision.ui.reports

import androidx.compose.foundation.ScrollState
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

@Composable
internal fun LazyItemScope.ReportLine(
    lines: List<RLine>,
    comp: RComponent,
    scope: CoroutineScope,
    vm: ReportsViewModel,
    g: TableGeom,
    hs: ScrollState,
    traceBusy: MutableState<Long?>,
    export: MutableState<ExportFile?>,
    detail: MutableState<Pair<RTable, Map<String, Any?>>?>,
    index: Int
) {
    val cur = lines[index]
    when (cur.kind) {
        RLine.Kind.EMPTY -> EmptyLine(cur, g.flat)
        RLine.Kind.GROUP -> {
            // GROUP lines are expected only for an RTable; the cast throws for any other
            // component.
            val isTrace = (comp as RTable).key == "trace"
            val busy = traceBusy.value == cur.groupId
            GroupLine(cur, isTrace, busy) {
                val gid = cur.groupId
                if (gid != null) {
                    // Marks this group busy before the load starts, so only the group whose id
                    // matches shows as busy. A group without an id ignores the click.
                    traceBusy.value = gid
                    scope.launch { loadTrace(vm, gid, export, traceBusy) }
                }
            }
        }
        RLine.Kind.DAY -> DayLine(cur.text)
        RLine.Kind.DATA -> DataRow(vm, g, cur, hs) {
            val row = cur.row
            // Rows without data open no detail view.
            if (row != null) detail.value = comp as RTable to row
        }
        RLine.Kind.TOTAL -> TotalRow(g, cur, hs)
    }
}

package com.dralelio.smartvision.ui.reports

import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp

/** Геометрия таблицы: закреплённый слева столбец и прокручиваемые колонки. */
internal class TableGeom(
    /** true для «плоских» таблиц (ключ в RF.FLAT); слева закреплена колонка устройства. */
    val flat: Boolean,
    /** Добавлять колонку № строки. */
    val numbering: Boolean,
    /** Колонка, закреплённая слева. */
    val stickyCol: RCol,
    val stickyTitle: String,
    /** Колонки, прокручиваемые по горизонтали. */
    val scrollCols: List<RCol>,
    /** Ширина закреплённой области. */
    val stickyW: Dp,
    val rowH: Dp,
) {
    /** Колонки с форматом «place» среди закреплённой и прокручиваемых. */
    val placeCols: List<RCol> = (listOf(stickyCol) + scrollCols).filter { it.fmt == RF.PLACE }

    companion object {
        fun of(t: RTable, maxSticky: Dp): TableGeom {
            val flat = t.key in RF.FLAT
            // Numbering is always off for flat tables, whatever the table option says.
            val numbering = !flat && RF.opt(t, "numbering")
            // Flat tables pin the device column and let every table column scroll.
            if (flat) {
                return TableGeom(
                    flat = true, numbering = false,
                    stickyCol = RF.DEVICE_COL, stickyTitle = RF.DEVICE_COL.title,
                    scrollCols = t.columns,
                    stickyW = minOf(140.dp, maxSticky), rowH = 46.dp,
                )
            }
            // With no columns, a blank text column is pinned and nothing scrolls.
            val first = t.columns.firstOrNull() ?: RCol("", "", RF.TEXT)
            // With numbering on and colWidth giving 100.dp, w is 130.dp. If maxSticky is 120.dp,
            // it is capped to 120.dp.
            val w = (if (numbering) 30.dp else 0.dp) + colWidth(first.fmt)
            return TableGeom(
                flat = false, numbering = numbering,
                stickyCol = first, stickyTitle = first.title,
                scrollCols = t.columns.drop(1),
                stickyW = minOf(w, maxSticky), rowH = 36.dp,
            )
        }
    }
}

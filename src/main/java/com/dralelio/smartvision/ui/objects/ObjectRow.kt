/*
 * Renders one object card for a list, plus the expandable equipment tree shown under it, in
 * Jetpack Compose. ObjectRowCard lays out a header row with a chevron toggle, a tappable info
 * column and optional edit and delete buttons. The tree appears below it only while expanded and
 * the equipment is not empty. Expansion state stays with the caller, and the card only reports
 * taps through its callbacks. EquipmentTree first gathers one composable per present part
 * (tracker, trunk, camera group), then renders them, telling each whether it is last so TreeNode
 * can stop its vertical guide line halfway down.
 */
package com.dralelio.smartvision.ui.objects

import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.animation.core.tween
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.drawBehind
import androidx.compose.ui.draw.rotate
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.semantics.stateDescription
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.dralelio.smartvision.data.api.Equipment
import com.dralelio.smartvision.data.api.ObjRow
import com.dralelio.smartvision.data.api.RowBadge
import com.dralelio.smartvision.i18n.tr
import com.dralelio.smartvision.ui.components.BtnVariant
import com.dralelio.smartvision.ui.components.PanoBadge
import com.dralelio.smartvision.ui.components.PanoButton
import com.dralelio.smartvision.ui.components.PanoIconButton
import com.dralelio.smartvision.ui.components.StatusDot
import com.dralelio.smartvision.ui.components.Tone
import com.dralelio.smartvision.ui.icons.PanoIcons
import com.dralelio.smartvision.ui.num
import com.dralelio.smartvision.ui.theme.Pano
import com.dralelio.smartvision.ui.theme.PanoType

/**
 * Any kind other than "vehicle" or "site", including an empty or unknown string, falls to Purple.
 */
fun kindTone(kind: String): Tone = when (kind) {
    "vehicle" -> Tone.Accent
    "site" -> Tone.Teal
    else -> Tone.Purple
}

/**
 * Only "alarm" and "catchup" get a colored tone; every other badge kind renders as Muted.
 */
fun badgeTone(b: RowBadge): Tone = when (b.kind) {
    "alarm" -> Tone.Red
    "catchup" -> Tone.Amber
    else -> Tone.Muted
}

/** Карточка объекта в списке. */
@Composable
fun ObjectRowCard(
    row: ObjRow,
    kindTitle: String,
    expanded: Boolean,
    canEdit: Boolean,
    onToggle: () -> Unit,
    onOpen: () -> Unit,
    onEdit: () -> Unit,
    onDelete: () -> Unit,
    onCamera: (Long) -> Unit,
    onChannel: (Int) -> Unit,
    onPull: () -> Unit,
) {
    val c = Pano.colors
    val shape = RoundedCornerShape(12.dp)
    // An empty equipment set turns the chevron into a plain spacer and keeps the tree hidden.
    val eq = row.equipment
    // The border uses the same 12 dp shape as the clip, and the expanded state shows only as the
    // switch from border to border2.
    Column(
        Modifier
            .fillMaxWidth()
            .clip(shape)
            .background(c.card)
            .border(1.dp, if (expanded) c.border2 else c.border, shape),
    ) {
        Row(
            Modifier.fillMaxWidth().heightIn(min = 72.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // The chevron turns from 0 to 90 degrees when expanded; with reducedMotion the tween
            // lasts 0 ms, so the angle jumps at once.
            val chev by animateFloatAsState(
                if (expanded) 90f else 0f,
                tween(if (Pano.reducedMotion) 0 else 150), label = "chev",
            )
            // Зона шеврона — 40 dp в ширину, тапабельна на всю высоту строки.
            if (!eq.isEmpty) {
                // fillMaxHeight together with heightIn(min = 72 dp) makes the whole header height
                // the tap target, not just the 16 dp icon.
                Box(
                    Modifier
                        .width(40.dp)
                        .fillMaxHeight()
                        .heightIn(min = 72.dp)
                        .clickable(
                            role = Role.Button,
                            onClick = onToggle,
                        )
                        .semantics {
                            // The label names the action a tap will perform (collapse when
                            // expanded), while stateDescription reports the current state.
                            contentDescription =
                                if (expanded) tr("Свернуть состав") else tr("Показать состав")
                            stateDescription =
                                if (expanded) tr("раскрыт") else tr("свёрнут")
                        },
                    contentAlignment = Alignment.Center,
                ) {
                    // The content description is null because the surrounding Box semantics
                    // already describe the control.
                    Icon(
                        PanoIcons.chev,
                        null,
                        Modifier
                            .size(16.dp)
                            .rotate(chev),
                        tint = if (expanded) c.accent else c.muted,
                    )
                }
            } else {
                // A spacer of the same 40 dp width keeps the names of rows without a chevron
                // aligned with those that have one.
                Spacer(Modifier.width(40.dp))
            }

            // weight(1f) takes the width left between the chevron and the buttons; a tap here
            // calls onOpen, separately from the chevron's onToggle.
            Column(
                Modifier
                    .weight(1f)
                    .clickable(onClick = onOpen)
                    .padding(vertical = 10.dp),
                verticalArrangement = Arrangement.spacedBy(4.dp),
            ) {
                Row(verticalAlignment = Alignment.CenterVertically) {
                    // The dot glows only when the object is online and the theme enables dotGlow.
                    StatusDot(if (row.online) c.green else c.muted, glow = row.online && c.dotGlow)
                    Spacer(Modifier.width(8.dp))
                    // weight(1f, false) lets a long name shrink and ellipsize so the badge stays
                    // visible, without stretching a short name and pushing the badge to the edge.
                    Text(
                        row.name, color = c.text, style = PanoType.objName,
                        maxLines = 1, overflow = TextOverflow.Ellipsis, modifier = Modifier.weight(1f, false),
                    )
                    // The spacer is added only together with the badge, so a row without a badge
                    // has no trailing gap.
                    row.badge?.let {
                        Spacer(Modifier.width(8.dp))
                        PanoBadge(it.text, badgeTone(it))
                    }
                }
                Row(horizontalArrangement = Arrangement.spacedBy(6.dp), verticalAlignment = Alignment.CenterVertically) {
                    // The badge text comes from the passed-in kindTitle, while its color comes
                    // from row.kind.
                    PanoBadge(kindTitle.uppercase(), kindTone(row.kind))
                    // A blank code hides the chip completely; a long code is cut to 110 dp with an
                    // ellipsis.
                    if (row.code.isNotBlank()) {
                        Text(
                            row.code, color = c.muted, style = PanoType.code, maxLines = 1,
                            overflow = TextOverflow.Ellipsis,
                            modifier = Modifier
                                .widthIn(max = 110.dp)
                                .clip(RoundedCornerShape(4.dp))
                                .background(c.card2)
                                .border(1.dp, c.border, RoundedCornerShape(4.dp))
                                .padding(horizontal = 5.dp, vertical = 1.dp),
                        )
                    }
                    if (row.subtitle.isNotBlank()) {
                        Text(
                            row.subtitle, color = c.muted, style = PanoType.small,
                            maxLines = 1, overflow = TextOverflow.Ellipsis,
                        )
                    }
                }
                Row(horizontalArrangement = Arrangement.spacedBy(12.dp), verticalAlignment = Alignment.CenterVertically) {
                    // Tracker and trunk counters carry no text and only switch between active and
                    // dimmed by presence.
                    Counter(PanoIcons.sat, null, active = eq.tracker != null, bad = false, desc = tr("Прибор"))
                    Counter(PanoIcons.box, null, active = eq.trunk != null, bad = false, desc = tr("Транк"))
                    // The camera counter shows up/total, for example 3 of 4 up gives "3/4"; with
                    // zero cameras it shows no text and is dimmed, and its red state is decided by
                    // ObjectRules.camerasBad from the same two numbers.
                    Counter(
                        PanoIcons.cam,
                        if (row.cameras > 0) "${row.camerasUp}/${row.cameras}" else null,
                        active = row.cameras > 0,
                        bad = ObjectRules.camerasBad(row.cameras, row.camerasUp),
                        desc = tr("Камеры"),
                    )
                    // The weighted spacer pushes the speed to the right edge of the row.
                    Spacer(Modifier.weight(1f))
                    // A speed of null or 0, an offline object, or any kind other than "vehicle"
                    // hides the speed entirely.
                    if (row.kind == "vehicle" && row.online && row.speedKmh != null && row.speedKmh > 0) {
                        // Зелёный: транспорт онлайн и в движении.
                        Text(
                            tr("{v} км/ч", "v" to num(row.speedKmh, 0)),
                            color = c.green, style = PanoType.mono12,
                        )
                    }
                }
            }

            // Each button's spoken label includes the object name, so screen-reader users can tell
            // rows apart.
            if (canEdit) {
                Column(Modifier.padding(end = 4.dp)) {
                    PanoIconButton(
                        PanoIcons.gear, tr("Изменить объект «{name}»", "name" to row.name), onEdit,
                        size = 44.dp, iconSize = 18.dp,
                    )
                    PanoIconButton(
                        PanoIcons.trash, tr("Удалить объект «{name}»", "name" to row.name), onDelete,
                        size = 44.dp, iconSize = 18.dp,
                    )
                }
            } else Spacer(Modifier.width(12.dp))
        }

        // This call never passes onBind and only runs for non-empty equipment, so the tree's
        // empty-state branch and bind button are not reached from here; playing is null, so no
        // node is highlighted.
        AnimatedVisibility(visible = expanded && !eq.isEmpty) {
            EquipmentTree(eq, canEdit, null, onCamera, onChannel, onPull)
        }
    }
}

/**
 * Color priority is bad, then active, then muted, so a bad counter is red even when inactive;
 * inactive counters are also faded to alpha 0.4.
 */
@Composable
private fun Counter(icon: ImageVector, text: String?, active: Boolean, bad: Boolean, desc: String) {
    val c = Pano.colors
    val color = when {
        bad -> c.red
        active -> c.text
        else -> c.muted
    }
    // Неактивный элемент озвучивает отсутствие порта («Прибор: нет»),
    // активный — вместе со своим текстом («Камеры 3/4»).
    val spoken = desc + (if (active) text?.let { " $it" } ?: "" else tr(": нет"))
    // mergeDescendants folds the icon and text into a single accessibility node that is read as
    // the spoken string.
    Row(
        Modifier
            .alpha(if (active) 1f else 0.4f)
            .semantics(mergeDescendants = true) { contentDescription = spoken },
        verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(4.dp),
    ) {
        // Декоративная иконка: описание задаёт контейнер.
        Icon(icon, null, Modifier.size(14.dp), tint = color)
        // The monospace font keeps the digits of counts such as "3/4" evenly wide.
        if (text != null) Text(text, color = color, fontSize = 11.sp, fontFamily = com.dralelio.smartvision.ui.theme.Mono)
    }
}

/**
 * Дерево оборудования: прибор → транк → камеры.
 */
@Composable
fun EquipmentTree(
    eq: Equipment,
    canEdit: Boolean,
    playing: String?,
    onCamera: (Long) -> Unit,
    onChannel: (Int) -> Unit,
    onPull: () -> Unit,
    /**
     * «+ Привязать» при пустом составе; показывается только при [canEdit].
     */
    onBind: (() -> Unit)? = null,
) {
    val c = Pano.colors
    // The top line is drawn behind the content across the full width, before the padding applies.
    Column(
        Modifier
            .fillMaxWidth()
            .background(c.card2)
            .drawBehind {
                // Граница между строкой и развёрнутым составом.
                drawLine(c.border, Offset(0f, 0f), Offset(size.width, 0f), 1.dp.toPx())
            }
            .padding(start = 20.dp, end = 12.dp, top = 6.dp, bottom = 8.dp),
    ) {
        // With no equipment, a placeholder row is shown; the bind button needs both canEdit and a
        // non-null onBind.
        if (eq.isEmpty) {
            Row(Modifier.heightIn(min = 40.dp), verticalAlignment = Alignment.CenterVertically) {
                // weight — чтобы «Привязать» не уезжала за край строки.
                Text(
                    tr("Оборудование не привязано"),
                    color = c.muted, style = PanoType.small,
                    modifier = Modifier.weight(1f),
                )
                if (canEdit && onBind != null) {
                    PanoButton(
                        tr("Привязать"), onBind,
                        variant = BtnVariant.Tinted, small = true, icon = PanoIcons.plus,
                    )
                }
            }
            // Leaves the Column content early, so no tree nodes are built for empty equipment.
            return@Column
        }
        // Nodes are collected first because whether a node is last is known only after all present
        // parts are counted; for example, with a tracker and cameras but no trunk, there are two
        // nodes and the camera group gets last = true.
        val nodes = mutableListOf<@Composable (last: Boolean) -> Unit>()
        // The tracker is highlighted whenever playing starts with "ch:", whatever the channel; the
        // value built by EquipmentTreeChannelButton is invoked with () as the trailing content.
        eq.tracker?.let { t ->
            nodes += { last ->
                TreeNode(
                    PanoIcons.sat, t.name, t.title, t.online, last,
                    playing = playing?.startsWith("ch:") == true,
                    trailing = { EquipmentTreeChannelButton(t, onChannel)() },
                )
            }
        }
        // The trunk node is never highlighted; its trailing content is built from canEdit and
        // onPull.
        eq.trunk?.let { t ->
            nodes += { last ->
                TreeNode(
                    PanoIcons.box, t.name, t.title, t.online, last, playing = false,
                    trailing = { EquipmentTreeCamerasButton(canEdit, onPull)() },
                )
            }
        }
        // The header count is cameras with status "up" over all cameras, so 2 up of 3 gives "2/3",
        // and a null status counts as not up.
        if (eq.cameras.isNotEmpty()) {
            nodes += { last ->
                Column {
                    // Заголовок группы «КАМЕРЫ» с N/M — без точки статуса (labelled).
                    TreeNode(
                        PanoIcons.cam, tr("КАМЕРЫ"), null, null, last,
                        playing = false, labelled = true,
                        count = "${eq.cameras.count { it.status == "up" }}/${eq.cameras.size}",
                    )
                    eq.cameras.forEachIndexed { i, cam ->
                        val camLast = i == eq.cameras.lastIndex
                        // When the camera group is not the last node, a full-height guide is drawn
                        // at the left edge behind every camera row so the outer line runs on past
                        // the group; when it is last, nothing is drawn.
                        Box(Modifier.drawBehind { if (!last) guide(c.border2, 0f, size.height, half = false) }) {
                            // A null status becomes null (a faded muted dot), "up" becomes true
                            // (green) and any other status false (red); the node is highlighted
                            // when playing equals "cam:" plus this camera's id.
                            TreeNode(
                                PanoIcons.cam, cam.name, null, cam.status?.let { it == "up" }, camLast,
                                playing = (playing == "cam:${cam.id}"), nested = true,
                                onClick = { onCamera(cam.id) },
                            )
                        }
                    }
                }
            }
        }
        // Only the final collected node receives last = true.
        nodes.forEachIndexed { i, n -> n(i == nodes.lastIndex) }
    }
}

/** Вертикальная направляющая дерева у левого края (x = 0.5 dp). */
private fun DrawScope.guide(color: Color, top: Float, height: Float, half: Boolean) {
    // A 1 dp stroke centered at x = 0.5 dp covers exactly 0 to 1 dp, flush with the left edge.
    val x = 0.5.dp.toPx()
    // With half the line stops at mid-height; every call here passes false.
    drawLine(color, Offset(x, top), Offset(x, if (half) height / 2 else height), 1.dp.toPx())
}

/**
 * Draws each node's connector: a vertical line at vx (0 dp, or 16 dp when nested) and a horizontal
 * stub from vx to vx + 13 dp at mid-height, so a top-level stub spans 0 to 13 dp.
 */
@Composable
private fun TreeNode(
    icon: ImageVector,
    label: String,
    sub: String?,
    online: Boolean?,
    last: Boolean,
    playing: Boolean,
    /** Заголовок группы: лейбл + счётчик N/M (без точки и sub). */
    labelled: Boolean = false,
    nested: Boolean = false, // вложенный узел — линия на 16 dp правее
    count: String? = null,
    onClick: (() -> Unit)? = null,
    trailing: @Composable () -> Unit = {},
) {
    val c = Pano.colors
    // The padding equals vx + 17 dp (17 dp, or 33 = 16 + 17 nested), so each connector stub ends 4
    // dp before the node's content.
    val pad = if (nested) 33.dp else 17.dp
    Row(
        Modifier
            .fillMaxWidth()
            .heightIn(min = if (nested) 48.dp else 40.dp)
            .drawBehind {
                val lineColor = c.border2
                val sw = 1.dp.toPx()
                // Вертикаль у края, у вложенных узлов — на 16 dp правее.
                val vx = if (nested) 16.dp.toPx() else 0f
                // For the last node the vertical stops at mid-height, forming an L-shaped corner
                // instead of running on.
                drawLine(lineColor, Offset(vx, 0f), Offset(vx, if (last) size.height / 2 else size.height), sw)
                drawLine(lineColor, Offset(vx, size.height / 2), Offset(vx + 17.dp.toPx() - 4.dp.toPx(), size.height / 2), sw)
            }
            .padding(start = pad)
            .clip(RoundedCornerShape(8.dp))
            .background(if (playing) c.accentTint else Color.Transparent)
            .then(if (onClick != null) Modifier.clickable(onClick = onClick) else Modifier)
            .padding(horizontal = 6.dp),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(8.dp),
    ) {
        Icon(icon, null, Modifier.size(16.dp), tint = if (playing) c.accent else c.muted)
        // A group header shows only the label and count; sub, trailing and the status dot are
        // skipped, and online is ignored.
        if (labelled) {
            Text(
                label, style = PanoType.label, color = c.muted,
                modifier = Modifier.weight(1f),
            )
            count?.let { Text(it, color = c.muted, fontSize = 11.sp, fontFamily = com.dralelio.smartvision.ui.theme.Mono) }
        } else {
            // weight(1f, false) on the label, together with the weighted spacer, pushes trailing
            // and the dot to the right while a long label ellipsizes.
            Text(
                label, color = if (playing) c.accent else c.text, style = PanoType.rowTitle,
                maxLines = 1, overflow = TextOverflow.Ellipsis, modifier = Modifier.weight(1f, false),
            )
            sub?.let { PanoBadge(it, Tone.Muted) }
            Spacer(Modifier.weight(1f))
            trailing()
            // true gives a green dot, false a red dot, and null a half-transparent muted dot.
            if (online != null) StatusDot(if (online) c.green else c.red, size = 8.dp)
            else StatusDot(c.muted.copy(alpha = .5f), size = 8.dp)
        }
    }
}

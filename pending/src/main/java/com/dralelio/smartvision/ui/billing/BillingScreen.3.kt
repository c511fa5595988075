/*
 * Renders three private composable cards for the billing screen: bank-transfer requisites, terms
 * and offer acceptance, and a generic wrapper for loading, error or loaded content. The cards keep
 * no state of their own. The caller supplies loading flags, errors, data and the last copied
 * value. User actions leave through callbacks, and the legal card also calls unbind on the legal
 * state it was given. All visible strings pass through tr.
 */
package com.dralelio.smartvision.ui.billing

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.drawBehind
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.style.TextDecoration
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.material3.Text
import com.dralelio.smartvision.data.api.BillingState
import com.dralelio.smartvision.data.api.Requisites
import com.dralelio.smartvision.i18n.tr
import com.dralelio.smartvision.i18n.trn
import com.dralelio.smartvision.ui.dateRu
import com.dralelio.smartvision.ui.components.BtnVariant
import com.dralelio.smartvision.ui.components.NoteKind
import com.dralelio.smartvision.ui.components.Note
import com.dralelio.smartvision.ui.components.PanoBadge
import com.dralelio.smartvision.ui.components.PanoButton
import com.dralelio.smartvision.ui.components.PanoSpinner
import com.dralelio.smartvision.ui.components.Tone
import com.dralelio.smartvision.ui.icons.PanoIcons
import com.dralelio.smartvision.ui.theme.Pano
import com.dralelio.smartvision.ui.theme.PanoType

/**
 * Shows payment requisites in one of three exclusive modes: loading, failure with retry, or the
 * full field list. Copying is reported through onCopy with the field label and value. The caller
 * decides what goes into copied, which drives the per-field highlight.
 */
@Composable
private fun Rekvizit(
    r: Requisites?,
    loading: Boolean,
    error: String?,
    copied: String?,
    onCopy: (String, String) -> Unit,
    onRetry: () -> Unit,
) {
    PanoCard {
        PanoCardHead(tr("РЕКВИЗИТЫ ДЛЯ ОПЛАТЫ ПЕРЕВОДОМ"))
        // Loading is checked first, so an old error or null data is hidden while a reload runs.
        // Only the else branch reaches r, which the compiler has already smart-cast to non-null.
        when {
            // Платёжный сервис ещё подключается — пояснение и индикатор загрузки.
            loading -> {
                Text(
                    tr("Платёжный сервис ещё подключается. Реквизиты появятся здесь" +
                        " автоматически, без перезагрузки."),
                    style = PanoType.note,
                    color = Pano.colors.muted,
                )
                PanoSpinner(tr("Запрашиваем реквизиты"))
            }
            error != null || r == null -> {
                Note(error ?: tr("Реквизиты пока недоступны."), NoteKind.Err)
                PanoButton(
                    tr("Повторить"),
                    onRetry,
                    variant = BtnVariant.Ghost,
                    icon = PanoIcons.refresh,
                )
            }
            else -> {
                if (r.fakeMode) {
                    // Тестовый псевдо-банк: реального перевода не будет.
                    Note(tr("Тестовый режим: реального перевода не будет."), NoteKind.Warn)
                }
                // The notice appears only when nds is exactly "none" and the notice has
                // non-whitespace text. Any other nds value hides it even if the notice is filled.
                if (r.nds == "none" && r.notice.isNotBlank()) {
                    Note(
                        r.notice, NoteKind.Plain,
                        icon = PanoIcons.doc,
                    )
                }
                // Every payee's fields are listed in order. The first payee gets no sub-label and
                // later ones get their payee_key. With two payees, for example, only the second
                // payee's rows carry a key, which tells the recipients apart.
                r.payee.forEachIndexed { i, p ->
                    r.fields(p).forEachIndexed { j, f ->
                        val easy = r.one_click && f.key in listOf("inn", "kpp", "account")
                        // A field gets a copy label and bold text only when one_click is set and
                        // the key is inn, kpp or account. The copied flag compares values, not
                        // labels, so two fields with equal values light up together.
                        Field(
                            label = f.label,
                            value = f.value,
                            mono = true,
                            sub = if (i == 0) null else p.payee_key,
                            copyLabel = if (easy) tr("Скопировать") else null,
                            copied = copied == f.value,
                            onCopy = { onCopy(f.label, f.value) },
                            bold = easy,
                        )
                    }
                }
                // Only the first payment method's rows are drawn. A missing method or empty row
                // list draws nothing, and blank values show as a dash.
                r.paymentMethods.firstOrNull()?.rows?.forEach {
                    Field(
                        per = it.per,
                        value = it.value.ifBlank { "—" },
                        mono = true,
                        valueSize = 13.sp,
                        emphasis = true,
                    )
                }
            }
        }
    }
}

/**
 * The offer card shows notes in a fixed order: acceptance record, payment block, document list,
 * then one status-dependent block. Document actions open URLs through the current Android context,
 * and unbinding goes straight to legal.unbind.
 */
@Composable
private fun LegalCard(
    legal: LegalState,
    acceptance: Acceptance?,
    accepting: Boolean,
    onAccept: () -> Unit,
) {
    val pano = Pano.colors
    val context = LocalContext.current
    PanoCard {
        PanoCardHead(tr("УСЛОВИЯ И ОФЕРТА"))
        // The label and accepted_at are joined with " · ", and whichever is missing or empty is
        // dropped. With neither present, the note shows empty text.
        if (legal.status == LegalStatus.ACCEPTED) {
            // Метка и время из записи о принятии.
            Note(listOfNotNull(acceptance?.vars?.label, acceptance?.accepted_at.orEmpty().takeIf { it.isNotEmpty() })
                .joinToString(" · "), NoteKind.Plain, icon = PanoIcons.check)
        }
        // This warning is independent of status, so it can appear alongside the accepted note.
        if (legal.blocksPayment) {
            Note(
                tr("Приём оплат недоступен: реквизиты получателя платежа не заполнены"),
                NoteKind.Warn,
            )
        }
        if (legal.isEmpty) {
            // Документов пока нет.
            Note(tr("Документы условий не загружены. Вы можете загрузить их в настройках."))
        } else {
            Text(
                tr("Юридические документы"),
                style = PanoType.rowTitle,
                color = pano.text,
            )
            // Each row holds a clickable name that opens the file's absolute media URL, the
            // verify_sha256 text cut to two lines, a verify button and an unbind icon.
            legal.documents.forEach { doc ->
                // Строка документа: имя-ссылка на файл и сверка хэша.
                Row(
                    modifier = Modifier.fillMaxWidth(),
                    verticalAlignment = Alignment.CenterVertically,
                    horizontalArrangement = Arrangement.spacedBy(4.dp),
                ) {
                    // The weight lets the name column take the remaining width, so the two buttons
                    // keep their size.
                    Column(Modifier.weight(1f, fill = true)) {
                        Text(
                            doc.name, style = PanoType.rowTitle, color = pano.blue,
                            textDecoration = TextDecoration.Underline,
                            modifier = Modifier.clickable { openUrl(context, toAbsoluteMediaUrl(doc.file_url)) },
                        )
                        Text(
                            doc.verify_sha256, style = PanoType.small,
                            color = pano.muted, maxLines = 2, overflow = TextOverflow.Ellipsis,
                        )
                    }
                    // Сверка хэша на сервере.
                    PanoButton(
                        tr("Сверхить хэш"), {
                            // The verify link is the same absolute file URL with "?verify=1"
                            // appended.
                            openUrl(context, "${toAbsoluteMediaUrl(doc.file_url)}?verify=1")
                        },
                        icon = PanoIcons.up, variant = BtnVariant.Link,
                    )
                    // Открепить документ.
                    PanoButton(
                        "", { legal.unbind(doc.id) },
                        icon = PanoIcons.line, variant = BtnVariant.Icon,
                    )
                }
            }
        }

        when {
            // Branch order sets priority: outdated beats rejected, and rejected beats pending
            // acceptance. Any other state shows nothing here.
            legal.isOutdated -> Note(tr("Создан новый документ. Нужно перепринять."), NoteKind.Plain, icon = PanoIcons.warn)
            // A null rejectionReason falls back to a generic translated "rejected" text.
            legal.status == LegalStatus.REJECTED -> Note(legal.rejectionReason ?: tr("Отклонено"), NoteKind.Err)
            // Тумблер неактивен, пока идёт принятие или заблокирован приём оплат.
            legal.isPendingAcceptance -> {
                // The toggle is always drawn unchecked, and any change just calls onAccept. The
                // visible result comes from the caller updating legal status, not from the toggle
                // itself.
                PanoToggle(
                    checked = false, onChange = { onAccept() },
                    enabled = !accepting && !legal.blocksPayment,
                    label = if (accepting) tr("Принимаю...")
                    else tr("Принимаю условия {name}", "name" to tr("сервиса"))
                )
                // Текст принятия оферты.
                if (!legal.acceptanceText.isNullOrBlank()) {
                    Text(
                        legal.acceptanceText, style = PanoType.small,
                        color = pano.muted, modifier = Modifier.padding(top = 4.dp),
                    )
                }
            }
            else -> {}
        }
    }
}

/**
 * Chooses what to draw by checking loading first, then error, then data. If none holds (not
 * loading, no error, null data), nothing is drawn.
 */
@Composable
private fun <T> Loadable(
    state: LoadState<T>,
    errorTitle: String,
    retry: () -> Unit,
    onLoading: String? = null,
    onLoaded: @Composable (T) -> Unit,
) {
    when {
        // A null loading message falls back to an empty string, so the spinner appears without
        // text.
        state.loading -> PanoSpinner(onLoading ?: "")
        state.error != null -> {
            Note(state.error, NoteKind.Err, strong = true)
            state.detail?.let {
                // Technical detail text is made more readable: both capitalisations of
                // "response.body" become a Russian phrase, and ":content" is removed. For example,
                // "response.body:content" becomes "ответ сервиса".
                Note(
                    it.replace("response.body", "ответ сервиса")
                        .replace("Response.body", "Ответ сервиса")
                        .replace(":content", ""),
                    NoteKind.Err,
                )
            }
            PanoButton(
                tr("Повторить"), retry, variant = BtnVariant.Ghost, icon = PanoIcons.refresh,
            )
        }
        // onLoaded receives the non-null data only when neither the loading nor the error branch
        // matched.
        state.data != null -> onLoaded(state.data)
    }
}

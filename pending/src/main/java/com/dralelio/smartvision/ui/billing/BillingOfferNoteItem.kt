package com.dralelio.smartvision.ui.billing

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable

import com.dralelio.smartvision.data.api.BillingState
import com.dralelio.smartvision.i18n.tr
import com.dralelio.smartvision.ui.components.Note
import com.dralelio.smartvision.ui.components.NoteKind
import com.dralelio.smartvision.ui.dateRu

internal class BillingOfferNoteItem(private val s: BillingState) {
    @Composable
    fun LazyItemScope.Content() {
        // The edition clause appears only for a non-blank version; the closing period is always
        // added, so both forms end as one sentence.
        Note(
            tr("Оферта принята {v}", "v" to dateRu(s.offerAcceptedAt)) +
                (if (s.offerAcceptedVersion.isNotBlank())
                    tr(", редакция {offerAcceptedVersion}", "offerAcceptedVersion" to s.offerAcceptedVersion) else "") + ".",
            NoteKind.Plain,
        )
    }
}

package com.dralelio.smartvision.ui.billing

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable

import com.dralelio.smartvision.data.api.BillingState

/**
 * Renders only s.payments; no other BillingState field is read here.
 */
internal class BillingPaymentsItem(private val s: BillingState) {
    @Composable
    fun LazyItemScope.Content() {
        PaymentsCard(s.payments)
    }
}

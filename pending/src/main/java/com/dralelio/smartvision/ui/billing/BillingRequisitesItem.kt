package com.dralelio.smartvision.ui.billing

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable

import com.dralelio.smartvision.data.api.BillingState
import com.dralelio.smartvision.data.api.Requisites

/**
 * r is nullable and passed through unchanged alongside vm and the whole state.
 */
internal class BillingRequisitesItem(
    private val vm: BillingViewModel,
    private val s: BillingState,
    private val r: Requisites?,
) {
    @Composable
    fun LazyItemScope.Content() {
        RequisitesCard(vm, s, r)
    }
}

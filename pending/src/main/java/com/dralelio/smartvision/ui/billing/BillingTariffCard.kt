package com.dralelio.smartvision.ui.billing

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import com.dralelio.smartvision.data.api.BillingState

/** Карточка тарифа. */
internal class BillingTariffCard(
    private val state: BillingState,
) {
    /**
     * The item scope is unused; the card renders from state alone.
     */
    @Composable
    operator fun invoke(item: LazyItemScope) { TariffCard(state) }
}

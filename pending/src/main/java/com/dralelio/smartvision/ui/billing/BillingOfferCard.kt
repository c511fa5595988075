package com.dralelio.smartvision.ui.billing

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import com.dralelio.smartvision.i18n.tr

/** Карточка публичной оферты: просмотр и принятие. */
internal class BillingOfferCard(
    private val vm: BillingViewModel,
    private val web: MutableState<WebReq?>,
) {
    @Composable
    operator fun invoke(item: LazyItemScope) {
        // URL and title are resolved on each tap; the lambda is remembered until vm changes.
        val onOpen: () -> Unit = remember(vm) {
            {
                web.value = WebReq(
                    url = vm.url("/offer/"),
                    title = tr("Публичная оферта"),
                )
            }
        }
        // Acceptance goes through the view model; this card holds no acceptance state.
        val onAccept: () -> Unit = remember(vm) { { vm.acceptOffer() } }
        OfferCard(
            onOpenOffer = onOpen,
            onAccept = onAccept,
        )
    }
}

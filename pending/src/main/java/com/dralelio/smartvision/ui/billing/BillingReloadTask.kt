package com.dralelio.smartvision.ui.billing

import kotlinx.coroutines.CoroutineScope

/** Загрузка страницы биллинга. */
internal class BillingReloadTask(private val vm: BillingViewModel) : suspend (CoroutineScope) -> Unit {
    /**
     * The scope argument is ignored; reload runs in the caller's coroutine.
     */
    override suspend fun invoke(scope: CoroutineScope) { vm.reload() }
}

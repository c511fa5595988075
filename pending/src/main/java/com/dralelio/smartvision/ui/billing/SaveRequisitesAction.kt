package com.dralelio.smartvision.ui.billing

import androidx.compose.runtime.MutableState

import com.dralelio.smartvision.data.api.ApiError
import com.dralelio.smartvision.data.api.ApiSuspended
import com.dralelio.smartvision.data.api.ApiUnauthorized
import com.dralelio.smartvision.data.api.Requisites
import com.dralelio.smartvision.i18n.tr
import com.dralelio.smartvision.ui.components.Toasts

internal suspend fun saveRequisitesAction(
    vm: BillingViewModel,
    legalName: MutableState<String>,
    inn: MutableState<String>,
    kpp: MutableState<String>,
    address: MutableState<String>,
    email: MutableState<String>,
    method: MutableState<String>,
    error: MutableState<String?>,
    busy: MutableState<Boolean>,
) {
    try {
        // Only legalName and address are trimmed; inn, kpp, email and method are sent exactly as
        // typed.
        vm.saveRequisites(
            Requisites(
                legalName = legalName.value.trim(),
                inn = inn.value,
                kpp = kpp.value,
                address = address.value.trim(),
                email = email.value,
                preferredPaymentMethod = method.value,
            ),
        )
        // Reached only when saveRequisites returns without throwing.
        Toasts.ok(tr("Реквизиты сохранены"))
    } catch (e: ApiUnauthorized) {
        // auth and suspension errors are not shown in the form
    } catch (e: ApiSuspended) {
        // auth and suspension errors are not shown in the form
    } catch (e: ApiError) {
        // A null message sets error to null.
        error.value = e.message
    } finally {
        // Runs on every exit, including exceptions that propagate past these catches.
        busy.value = false
    }
}

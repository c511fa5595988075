package com.dralelio.smartvision.ui.billing

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf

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
                legalAddress = address.value.trim(),
                docEmail = email.value,
                paymentMethod = method.value,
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

/**
 * The requisites card's form of [saveRequisitesAction]: the fields go in as they stand at the tap,
 * a refusal comes back through [onError], and [onDone] ends the card's busy state.
 */
internal suspend fun submitRequisites(
    model: BillingViewModel, legalName: String, inn: String, kpp: String, address: String,
    docEmail: String, method: String, onError: (String?) -> Unit, onDone: () -> Unit,
) {
    val error = mutableStateOf<String?>(null)
    saveRequisitesAction(
        model, mutableStateOf(legalName), mutableStateOf(inn), mutableStateOf(kpp), mutableStateOf(address),
        mutableStateOf(docEmail), mutableStateOf(method), error, mutableStateOf(true),
    )
    error.value?.let(onError)
    onDone()
}

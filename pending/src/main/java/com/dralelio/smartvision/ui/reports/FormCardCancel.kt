package com.dralelio.smartvision.ui.reports

/**
 * Click callback object that only forwards to the model's cancel().
 */
private class FormCardCancel(private val model: ReportsViewModel) : Function0<Unit> {
    override fun invoke() {
        model.cancel()
    }
}

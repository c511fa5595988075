package com.dralelio.smartvision.ui.reports

/**
 * Click callback object that only forwards to the model's build().
 */
private class FormCardBuild(private val model: ReportsViewModel) : Function0<Unit> {
    override fun invoke() {
        model.build()
    }
}

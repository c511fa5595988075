package com.dralelio.smartvision.ui.geofences

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import com.dralelio.smartvision.i18n.tr
import com.dralelio.smartvision.ui.components.PanoSpinner

// Captured Compose lambdas, hoisted to statics so they are created once.
object ComposableSingletonsGeofencesScreenKt {
    @JvmField
    val lambda_1: @Composable LazyItemScope.() -> Unit = {
        PanoSpinner(tr("\u0417\u0430\u0433\u0440\u0443\u0437\u043a\u0430 \u0437\u043e\u043d"))
    }

    /**
     * Fixed content: ZoneJournal always receives null from this lambda.
     */
    @JvmField
    val lambda_2: @Composable ColumnScope.() -> Unit = {
        ZoneJournal(null)
    }
}

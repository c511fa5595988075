package com.dralelio.smartvision.ui.retrans

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import com.dralelio.smartvision.i18n.tr
import com.dralelio.smartvision.ui.components.PanoSpinner

internal object `ComposableSingletons$RetransScreenKt` {
    /**
     * This lambda captures nothing, so every caller shares one instance, and reassigning it
     * affects all of them.
     */
    internal var lambda_1: @Composable LazyItemScope.() -> Unit = {
        PanoSpinner(tr("\u0417\u0430\u0433\u0440\u0443\u0437\u043a\u0430 \u0440\u0435\u0442\u0440\u0430\u043d\u0441\u043b\u044f\u0442\u043e\u0440\u043e\u0432"))
    }
}

package com.dralelio.smartvision.ui.retrans

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import com.dralelio.smartvision.i18n.tr
import com.dralelio.smartvision.ui.components.NoteKind
import com.dralelio.smartvision.ui.components.Note
import com.dralelio.smartvision.ui.components.PanoSpinner

/**
 * These lambdas capture nothing, so each instance is shared by every caller. Because they are var,
 * reassigning one changes that content everywhere.
 */
internal object `ComposableSingletons$RetransCardScreenKt` {
    internal var lambda_1: @Composable LazyItemScope.() -> Unit = {
        PanoSpinner(tr("\u0417\u0430\u0433\u0440\u0443\u0437\u043a\u0430 \u043e\u0431\u044a\u0435\u043a\u0442\u043e\u0432"))
    }
    internal var lambda_2: @Composable LazyItemScope.() -> Unit = {
        PanoSpinner(tr("\u0417\u0430\u0433\u0440\u0443\u0437\u043a\u0430 \u0434\u043e\u0441\u044b\u043b\u043e\u043a"))
    }
    /**
     * Empty-state rows show a plain Note rather than a spinner. Every text is passed through tr
     * when it is drawn.
     */
    internal var lambda_3: @Composable LazyItemScope.() -> Unit = {
        Note(tr("\u0414\u043e\u0441\u044b\u043b\u043e\u043a \u0435\u0449\u0451 \u043d\u0435 \u0431\u044b\u043b\u043e."), NoteKind.Plain)
    }
    internal var lambda_4: @Composable LazyItemScope.() -> Unit = {
        PanoSpinner(tr("\u0417\u0430\u0433\u0440\u0443\u0437\u043a\u0430 \u0436\u0443\u0440\u043d\u0430\u043b\u0430"))
    }
    internal var lambda_5: @Composable LazyItemScope.() -> Unit = {
        Note(tr("\u0416\u0443\u0440\u043d\u0430\u043b \u043f\u0443\u0441\u0442."), NoteKind.Plain)
    }
}

package com.dralelio.smartvision.ui.nav

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import com.dralelio.smartvision.ui.retrans.RetransEditScreen

/**
 * Редактирование/добавление ретранслятора.
 * Семантика id из аргумента:
 *   ≤0 → добавление (id = null)
 *   >0 → редактирование существующего (id = n)
 * После сохранения нового ретранслятора открывается его карточка.
 */
class RetransEditDestination(private val nav: NavHostController) {

    @Composable
    fun AnimatedContentScope.Content(entry: NavBackStackEntry) {
        val idRaw = entry.arguments?.getLong("id")
        // Zero and negatives, including the -1 from the add button, mean a new item (null).
        val id: Long? = if (idRaw != null && idRaw > 0L) idRaw else null
        // On save the editor is popped first; only a new item with a positive saved id then opens
        // its card.
        RetransEditScreen(
            id = id,
            onBack = { nav.popBackStack() },
            onSaved = { savedId ->
                nav.popBackStack()
                if (id == null && savedId > 0L) nav.navigate("retrans/$savedId")
            },
        )
    }
}

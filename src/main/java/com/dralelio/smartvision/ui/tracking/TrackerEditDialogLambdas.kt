/*
 * Holds a row-scoped composable that draws the «Отмена» caption for a dialog button.
 */
package com.dralelio.smartvision.ui.tracking

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

import com.dralelio.smartvision.ui.theme.Pano

/**
 * The muted colour comes from the Pano theme.
 */
private val TrackerEditDialogLambda1: @Composable RowScope.() -> Unit = { Text("Отмена", color = Pano.colors.muted) }

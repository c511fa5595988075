package com.dralelio.smartvision.ui.nav

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue

/** Current bar visibility. */
internal object BarState { var visible by mutableStateOf(false) }

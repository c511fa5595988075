package com.dralelio.smartvision.ui.video

import androidx.compose.runtime.MutableState

import com.dralelio.smartvision.data.api.Recorder

/** Per-tile open action: marks the recorder as the open one. */
private fun recorderOpenAction(recorder: Recorder, recorderOpen: MutableState<Recorder?>): () -> Unit =
    { recorderOpen.value = recorder }

package com.dralelio.smartvision.ui.video

/** Состояние live-плеера камеры. */
enum class CamState { Idle, Connecting, Live, Retry }

/*
 * FrameFeed sets Wait until a frame arrives, Ok on success, Off on failure.
 */
package com.dralelio.smartvision.ui.gate

internal enum class FrameStatus { Wait, Ok, Off }

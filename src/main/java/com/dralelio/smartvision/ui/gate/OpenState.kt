/*
 * Declares four fixed states, Idle, Busy, Done and Fail, visible only within this module.
 */
package com.dralelio.smartvision.ui.gate

internal enum class OpenState { Idle, Busy, Done, Fail }

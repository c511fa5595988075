package com.dralelio.smartvision.ui.billing

private const val PAY_POLL_MS = 3000L   // pause between status checks
/**
 * Twenty checks spaced 3000 ms apart span about 60 seconds.
 */
private const val PAY_POLL_TRIES = 20

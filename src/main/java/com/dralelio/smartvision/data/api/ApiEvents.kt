/*
 * Callbacks that ApiClient fires on a 401 and, with true, on a 402.
 */
package com.dralelio.smartvision.data.api

/** Слушатель событий REST-клиента. */
interface ApiEvents {
    fun onUnauthorized(code: String?, message: String)
    fun onSuspended(on: Boolean)
}

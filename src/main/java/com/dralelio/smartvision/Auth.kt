package com.dralelio.smartvision

import com.dralelio.smartvision.data.api.Bootstrap

/** Session state that [DralelioApp] publishes and AppRoot renders. */
sealed interface Auth {
    /** A check or sign-in is in flight. */
    data object Checking : Auth

    /** Login form; [username] prefills it, [message] explains why the user is here. */
    data class SignedOut(val username: String, val message: String?) : Auth

    /** The server could not be reached; the token is kept for a retry. */
    data class Offline(val message: String) : Auth

    /** Signed in with a loaded bootstrap. */
    data class Ready(val boot: Bootstrap) : Auth
}

package com.dralelio.smartvision.ui.login

import android.net.ConnectivityManager
import android.net.Network
import androidx.compose.runtime.MutableIntState

// Сеть поднялась/упала → перепинговать.
internal class LoginNetworkCallback(
    private val pingTick: MutableIntState,
) : ConnectivityManager.NetworkCallback() {
    /**
     * Any change in connectivity bumps the tick, so gaining and losing a network are treated
     * alike.
     */
    override fun onAvailable(network: Network) {
        pingTick.intValue++
    }

    override fun onLost(network: Network) {
        pingTick.intValue++
    }
}

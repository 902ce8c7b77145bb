/*
 * Tracks whether an internet-capable Wi-Fi network is available, along with the BSSID of the
 * connection, and publishes both as a StateFlow. A single process-wide instance registers a
 * ConnectivityManager network callback when it is constructed. Each availability or loss callback
 * launches a coroutine that emits a new WifiConnection. The placeholder BSSID is used whenever no
 * BSSID is known.
 */
package app.wifi.monitor

import android.content.Context
import android.net.ConnectivityManager
import android.net.Network
import android.net.NetworkCapabilities
import android.net.NetworkRequest
import android.net.wifi.WifiManager
import androidx.core.content.ContextCompat
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.launch
import logging.Logger

class WifiNetworkMonitor private constructor(context: Context) {
    data class WifiConnection(
        val wifiOn: Boolean,
        val bssid: String
    ) {

        /**
         * Treats the placeholder BSSID used throughout this class as not a real value.
         */
        val hasValidBssid
            get() = this.bssid != "02:00:00:00:00:00"
    }

    companion object {
        @Volatile
        private var instance: WifiNetworkMonitor? = null

        /**
         * Double-checked locking: the volatile read skips the lock once an instance exists, and
         * the second check inside synchronized stops two threads from building separate monitors.
         */
        fun obtain(context: Context): WifiNetworkMonitor =
            instance ?: synchronized(this) {
                instance ?: WifiNetworkMonitor(context).also {
                    instance = it
                }
            }
    }

    private val scope = CoroutineScope(Dispatchers.Default)

    /**
     * Starts as Wi-Fi off with the placeholder BSSID until the first callback arrives.
     */
    private val connectionState = MutableStateFlow(
        WifiConnection(false, "02:00:00:00:00:00")
    )

    val asFlow: StateFlow<WifiConnection>
        get() = this.connectionState

    private val networkRequest = NetworkRequest.Builder()
        .addCapability(
            NetworkCapabilities.NET_CAPABILITY_INTERNET
        ).addTransportType(
            NetworkCapabilities.TRANSPORT_WIFI
        ).build()

    private val networkCallback = object : ConnectivityManager.NetworkCallback() {
        override fun onAvailable(network: Network) {
            super.onAvailable(network)

            // The BSSID is read when the network appears; a null BSSID falls back to the
            // placeholder.
            scope.launch {
                this@WifiNetworkMonitor.connectionState.emit(
                    WifiConnection(
                        wifiOn = true,
                        bssid = this@WifiNetworkMonitor.wifiManager.connectionInfo.bssid
                            ?: "02:00:00:00:00:00"
                    )
                )
            }
        }

        override fun onLost(network: Network) {
            super.onLost(network)

            scope.launch {
                this@WifiNetworkMonitor.connectionState.emit(
                    WifiConnection(
                        wifiOn = false,
                        bssid = "02:00:00:00:00:00"
                    )
                )
            }
        }
    }

    private val connectivityManager: ConnectivityManager
    private val wifiManager: WifiManager

    /**
     * Runs after the property initializers above, so networkCallback exists before registration.
     * wifiManager is assigned before requestNetwork, so the callback can read it.
     */
    init {
        this.connectivityManager =
            ContextCompat.getSystemService(context, ConnectivityManager::class.java) as ConnectivityManager

        this.wifiManager = context.applicationContext
            .getSystemService(
                Context.WIFI_SERVICE
            ) as WifiManager

        // If registration throws SecurityException, the exception is logged and the state keeps
        // its initial value.
        try {
            this.connectivityManager.requestNetwork(
                this.networkRequest,
                this.networkCallback
            )
        } catch (e: SecurityException) {
            Logger.log()
        }
    }
}

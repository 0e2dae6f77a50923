/*
 * Base activity that tells subclasses when internet-capable connectivity appears and disappears,
 * through onConnected and onDisconnected. onCreate obtains the ConnectivityManager, so the
 * monitoring methods cannot run before it. Each onStart registers a callback for networks with the
 * internet capability and then checks the active network once; onStop unregisters the callback.
 * Callback events move to the UI thread, where they update the set of available networks and the
 * tri-state connected flag, so each transition is reported once and not for every network event.
 */
package app.boardingpass

import android.net.ConnectivityManager
import android.net.Network
import android.net.NetworkCapabilities
import android.net.NetworkRequest
import android.os.Bundle
import androidx.activity.enableEdgeToEdge
import androidx.appcompat.app.AppCompatActivity
import androidx.core.view.WindowCompat
import androidx.core.view.WindowInsetsControllerCompat

abstract class NetworkActivity : AppCompatActivity() {
    private lateinit var connectivityManager: ConnectivityManager
    private var networkCallback: ConnectivityManager.NetworkCallback? = null
    /**
     * Null until the first check, so the first result, online or offline, is always reported;
     * after that only changes are reported.
     */
    private var connected: Boolean? = null
    /** The matching networks reported up; losing one of several does not mean offline. */
    private val networks = mutableSetOf<Network>()

    fun configureWindow() {
        WindowCompat.setDecorFitsSystemWindows(window, false)
        val controller = WindowInsetsControllerCompat(window, window.decorView)
        controller.isAppearanceLightStatusBars = true
        controller.isAppearanceLightNavigationBars = true
    }

    fun isConnected(): Boolean {
        val network = connectivityManager.activeNetwork ?: return false
        val capabilities = connectivityManager.getNetworkCapabilities(network) ?: return false
        return capabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
    }

    abstract fun onConnected()
    abstract fun onDisconnected()

    fun startNetworkMonitoring() {
        // A second registration would deliver each network event twice.
        if (networkCallback != null) return

        networkCallback = object : ConnectivityManager.NetworkCallback() {
            override fun onAvailable(network: Network) {
                runOnUiThread {
                    networks += network
                    if (connected != true) {
                        connected = true
                        onConnected()
                    }
                }
            }

            override fun onLost(network: Network) {
                runOnUiThread {
                    networks -= network
                    // For example, with Wi-Fi and cellular both up, losing Wi-Fi leaves cellular
                    // in the set, so no disconnect is reported.
                    if (networks.isEmpty() && connected != false) {
                        connected = false
                        onDisconnected()
                    }
                }
            }
        }

        val request = NetworkRequest.Builder()
            .addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
            .build()

        connectivityManager.registerNetworkCallback(request, networkCallback!!)
    }

    fun stopNetworkMonitoring() {
        networkCallback?.let {
            connectivityManager.unregisterNetworkCallback(it)
            networkCallback = null
            // A new registration reports the networks that are up again.
            networks.clear()
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        enableEdgeToEdge()
        super.onCreate(savedInstanceState)
        configureWindow()
        connectivityManager = getSystemService(CONNECTIVITY_SERVICE) as ConnectivityManager
    }

    override fun onStart() {
        super.onStart()
        startNetworkMonitoring()

        // Radiografía inicial
        val initial = isConnected()
        // The callback only reports networks that appear, so an offline start is reported here
        // instead. Because the flag is not reset in onStop, a stop and start with no change
        // reports nothing.
        if (connected != initial) {
            connected = initial
            if (initial) onConnected() else onDisconnected()
        }
    }

    override fun onStop() {
        super.onStop()
        stopNetworkMonitoring()
    }
}

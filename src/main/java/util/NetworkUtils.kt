package util

import android.content.Context
import android.net.ConnectivityManager
import android.net.Network
import android.net.NetworkCapabilities
import android.os.Handler
import android.os.Looper
import java.util.concurrent.atomic.AtomicBoolean

abstract class NetworkUtils {

    companion object {

        /**
         * Espera a tener red disponible o cumple el timeout.
         * - Si hay red de inmediato, llama a [onAvailable] en el hilo llamador.
         * - Si vence el timeout y sigue sin red, invoca [onTimeout] en el hilo principal.
         */
        fun awaitNetwork(
            context: Context,
            timeoutMs: Long,
            onAvailable: () -> Unit,
            onTimeout: () -> Unit
        ) {
            val cm = context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager

            // Verificación inmediata si ya hay red
            if (hasNetworkTransport(context)) {
                onAvailable()
                return
            }

            // Whichever of the callback and the timeout comes first decides; the other then does
            // nothing.
            val settled = AtomicBoolean(false)

            // Callback de disponibilidad
            val cb = object : ConnectivityManager.NetworkCallback() {
                // Runs on the ConnectivityManager callback thread, not the caller's or the main
                // thread.
                override fun onAvailable(network: Network) {
                    if (!settled.compareAndSet(false, true)) return
                    cm.unregisterNetworkCallback(this)
                    onAvailable()
                }
            }

            // The default network can be any transport, not just Wi-Fi or cellular.
            cm.registerDefaultNetworkCallback(cb)

            // Timeout duro sin bloquear
            Handler(Looper.getMainLooper()).postDelayed({
                if (!settled.compareAndSet(false, true)) return@postDelayed
                // A failure to unregister is ignored.
                try { cm.unregisterNetworkCallback(cb) } catch (_: Exception) {}
                // Último check por si ya volvió
                if (!hasNetworkTransport(context)) onTimeout()
            }, timeoutMs)
        }

        /** Verificación síncrona rápida de transporte (Wi-Fi/Cellular). NO valida salida a Internet. */
        fun hasNetworkTransport(context: Context): Boolean {
            val cm = context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
            // With no active network, the capabilities lookup returns null and this returns false.
            val caps = cm.getNetworkCapabilities(cm.activeNetwork) ?: return false
            return caps.hasTransport(NetworkCapabilities.TRANSPORT_WIFI) ||
                    caps.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR)
        }
    }
}

package app.boardingpass

import android.content.Context
import java.time.LocalDate

/**
 * The per-RL gate that BoardingPassManager.lock/unlock keep in "geofence_gate" (RL → true while an
 * arrival check of that RL runs). The gate's flight is the RL's flight date stored for Flutter
 * ("flutter.flight_date_only_for_<RL>").
 */
object GeofenceGate {
    private const val GATE_PREFS = "geofence_gate"

    /** Releases gates whose flight is more than [days] days past (left closed by a run that never ended). */
    fun cleanupStaleGates(context: Context, days: Int) {
        val gates = context.getSharedPreferences(GATE_PREFS, Context.MODE_PRIVATE)
        val oldest = LocalDate.now().minusDays(days.toLong())
        val editor = gates.edit()
        for (rl in gates.all.keys) {
            // A gate whose flight date is unknown or unreadable is left as it is.
            val date = runCatching { LocalDate.parse(gateFlightDate(context, rl)) }.getOrNull() ?: continue
            if (date.isBefore(oldest)) editor.remove(rl)
        }
        editor.apply()
    }

    /** True while the RL's gate is held for this flight: its geofences are not registered meanwhile. */
    fun isBlocked(context: Context, recordLocator: String, flightDate: String): Boolean {
        val gates = context.getSharedPreferences(GATE_PREFS, Context.MODE_PRIVATE)
        if (!gates.getBoolean(recordLocator, false)) return false
        val held = gateFlightDate(context, recordLocator)
        return held == null || held == flightDate
    }

    private fun gateFlightDate(context: Context, recordLocator: String): String? =
        context.getSharedPreferences("FlutterSharedPreferences", Context.MODE_PRIVATE)
            .getString("flutter.flight_date_only_for_$recordLocator", null)
}

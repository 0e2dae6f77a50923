package geofence

import android.content.Context

/**
 * Flight dates whose arrival check succeeded, per RL, kept for the Flutter side
 * (FlutterSharedPreferences "flutter.flight_date_<RL>", yyyy-MM-dd).
 */
object FlightDateStore {
    fun saveFlightDate(context: Context, recordLocator: String, flightDate: String) {
        context.getSharedPreferences("FlutterSharedPreferences", Context.MODE_PRIVATE)
            .edit()
            .putString("flutter.flight_date_$recordLocator", flightDate)
            .apply()
    }
}

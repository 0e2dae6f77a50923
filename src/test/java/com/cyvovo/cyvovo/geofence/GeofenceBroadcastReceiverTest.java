/*
 * Robolectric tests for the geofence receiver, checking which geofence transitions start
 * GeofenceApiForegroundService. Setup registers geofences for two passes, one dated today and one
 * tomorrow. It also stores a token and a device id in Flutter's preferences. fire() triggers a
 * transition through GeofencingClient.trigger and returns the service start it caused, or null.
 * The tests check the service's extras and the per-locator flag in the "geofence_gate"
 * preferences, which the test calls the gate. They also cover how lock, unlock, the intent action
 * and a missing token affect whether the service starts.
 */
package com.cyvovo.cyvovo.geofence;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Intent;

import app.boardingpass.BoardingPassManager;

import com.cyvovo.cyvovo.service.GeofenceApiForegroundService;
import com.google.android.gms.location.GeofencingClient;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.time.LocalDate;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class GeofenceBroadcastReceiverTest {
    private Application app;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS,
                Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_BACKGROUND_LOCATION);
        app.getSharedPreferences("FlutterSharedPreferences", 0).edit()
                .putString("flutter.fcm_token", "tok-1").putString("flutter.device_id", "dev-1").commit();
        LocalDate today = LocalDate.now();
        // Each pass has a single coordinate, so each reservation gets one geofence, which the
        // tests address as its locator plus "_0".
        BoardingPassManager.INSTANCE.syncGeofences(app, List.of(pass("ABC123", today), pass("LATER", today.plusDays(1))));
        // Drains the main looper so the sync's posted work has run before any test fires a
        // transition.
        shadowOf(getMainLooper()).idle();
    }

    private static JSONObject pass(String rl, LocalDate date) throws Exception {
        return new JSONObject().put("recordLocator", rl).put("origin", "GMP").put("flightDate", date.toString())
                .put("nationality", "VN").put("coordinates", new JSONArray().put(new JSONObject().put("lat", 37.5).put("lon", 126.8)));
    }

    /**
     * Transition 1 is Geofence's enter code and 2 its exit code. getNextStartedService consumes
     * the start it returns, so each fire sees only its own start, or null.
     */
    private Intent fire(int transition, String id) {
        // The trigger must report true, or the geofence was never registered and a null result
        // would prove nothing.
        assertTrue(GeofencingClient.trigger(app, transition, id));
        shadowOf(getMainLooper()).idle();
        return shadowOf(app).getNextStartedService();
    }

    @Test
    public void enteringTodaysFlightStartsTheServiceWithItsFiveExtras() {
        Intent started = fire(1, "ABC123_0");

        assertEquals(GeofenceApiForegroundService.class.getName(), started.getComponent().getClassName());
        assertEquals(Arrays.asList("ABC123_0", "ABC123", "VN", "tok-1", "dev-1"), Arrays.asList(
                started.getStringExtra("geofenceId"), started.getStringExtra("recordLocator"),
                started.getStringExtra("nationality"), started.getStringExtra("fcmToken"), started.getStringExtra("deviceId")));
        // Starting the service also sets the gate for the locator to true.
        assertTrue(app.getSharedPreferences("geofence_gate", 0).getBoolean("ABC123", false));
    }

    @Test
    public void otherDaysOtherEventsAHeldGateAndNoTokenStartNothing() {
        // "LATER" is dated tomorrow, so entering its geofence starts nothing.
        assertNull(fire(1, "LATER_0"));
        // An exit event for today's flight starts nothing either.
        assertNull(fire(2, "ABC123_0"));

        // While the gate is held, a repeated entry for the same locator is ignored.
        BoardingPassManager.INSTANCE.lock(app, "ABC123");
        assertNull(fire(1, "ABC123_0"));

        BoardingPassManager.INSTANCE.unlock(app, "ABC123");
        // The broadcast at index 2 comes from the third fire, which is the ABC123_0 enter event.
        // It is resent with a different action after unlock, and nothing may start even though the
        // gate is free.
        Intent enter = shadowOf(app).getBroadcastIntents().get(2);
        new GeofenceBroadcastReceiver().onReceive(app, new Intent(enter).setAction("com.cyvovo.cyvovo.OTHER"));
        assertNull(shadowOf(app).getNextStartedService());

        // Without a stored FCM token, entry neither starts the service nor leaves the gate set.
        app.getSharedPreferences("FlutterSharedPreferences", 0).edit().remove("flutter.fcm_token").commit();
        assertNull(fire(1, "ABC123_0"));
        assertFalse(app.getSharedPreferences("geofence_gate", 0).contains("ABC123"));
    }
}

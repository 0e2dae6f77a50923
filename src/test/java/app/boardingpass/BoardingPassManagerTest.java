/*
 * Robolectric tests of BoardingPassManager's geofence bookkeeping. A boarding pass sent to the
 * Flutter engine comes back as a register list. Syncing passes registers one geofence per
 * coordinate, records each one in the geofence_info preferences and prunes records. Each test
 * feeds passes built by pass through sync, then checks registrations with fires and reads the
 * stored JSON records. The tests share the permissions granted and the preferences opened in
 * setUp. They idle the main looper so work posted there has run before anything is asserted.
 */
package app.boardingpass;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.SharedPreferences;

import com.google.android.gms.location.GeofencingClient;

import io.flutter.embedding.engine.FlutterEngine;
import io.flutter.embedding.engine.FlutterEngineCache;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.time.LocalDate;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class BoardingPassManagerTest {
    private Application app;
    private SharedPreferences info;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        // Every test starts with notification, precise location and background location
        // permissions already held.
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS,
                Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_BACKGROUND_LOCATION);
        info = app.getSharedPreferences("geofence_info", 0);
    }

    /**
     * Builds a pass map in the shape the Dart side sends. The date gets a T09:00:00 time appended,
     * and coordinate i sits at latitude 37.55 + i, so coordinates = 2 gives points at 37.55 and
     * 38.55.
     */
    static Map<String, Object> pass(String rl, String flightDate, int coordinates) {
        Object[] coords = new Object[coordinates];
        for (int i = 0; i < coordinates; i++) coords[i] = Map.of("lat", 37.55 + i, "lon", 126.8);
        return Map.of("recordLocator", rl, "origin", "GMP", "flightDate", flightDate + "T09:00:00",
                "nationality", "KR", "coordinates", Arrays.asList(coords));
    }

    private void sync(Map<?, ?>... passes) {
        JSONObject[] items = new JSONObject[passes.length];
        for (int i = 0; i < passes.length; i++) items[i] = new JSONObject(passes[i]);
        BoardingPassManager.INSTANCE.syncGeofences(app, Arrays.asList(items));
        // Runs what syncGeofences posted to the main looper before the caller asserts.
        shadowOf(getMainLooper()).idle();
    }

    private boolean fires(String id) {
        // The tests read true as a registered geofence with this id. Ids are the RL, an underscore
        // and the coordinate index.
        return GeofencingClient.trigger(app, 1, id);
    }

    @Test
    public void registerListFromDartRegistersEachCoordinateAndStoresInfo() throws Exception {
        String today = LocalDate.now().toString();
        FlutterEngine engine = new FlutterEngine(app);
        // The manager reaches Dart through the engine cached under my_engine_id. The handler
        // answers handleBoardingPass with a register list holding one pass with two coordinates.
        FlutterEngineCache.getInstance().put("my_engine_id", engine);
        Object[] sent = new Object[1];
        engine.getDartExecutor().setDartMethodHandler("cyvovo/boarding_pass", (call, result) -> {
            sent[0] = call.method + " " + call.arguments;
            result.success(Map.of("registerList", List.of(pass("ABC123", today, 2))));
        });

        BoardingPassManager.INSTANCE.dispatchToFlutter(app, "{\"pass\":1}", null);
        shadowOf(getMainLooper()).idle();

        assertEquals("handleBoardingPass {\"pass\":1}", sent[0]);
        // Two coordinates give the ids ABC123_0 and ABC123_1, and nothing is registered at index
        // 2.
        assertTrue(fires("ABC123_0"));
        assertTrue(fires("ABC123_1"));
        assertFalse(fires("ABC123_2"));
        JSONObject stored = new JSONObject(info.getString("ABC123_1", null));
        // The stored flightDate is only the date part of the pass's date-time value.
        assertEquals(today, stored.getString("flightDate"));
        assertEquals("GMP", stored.getString("origin"));
        assertFalse(stored.getBoolean("notified"));
        // The date is also written to the Flutter preferences under the flight_date_only_for_ key
        // for that RL.
        assertEquals(today, app.getSharedPreferences("FlutterSharedPreferences", 0)
                .getString("flutter.flight_date_only_for_ABC123", null));
    }

    @Test
    public void changedDateReRegistersAndExpiredOrNotifiedRecordsAreRemoved() throws Exception {
        LocalDate today = LocalDate.now();
        // In the first sync, OLD is three days past, KEEP is two days past, and MOVED and DONE are
        // today.
        sync(pass("MOVED", today.toString(), 2), pass("OLD", today.minusDays(3).toString(), 1),
                pass("DONE", today.toString(), 1), pass("KEEP", today.minusDays(2).toString(), 1));
        BoardingPassManager.markNotified(app, "DONE_0", false);

        // The second sync carries only MOVED, now a day later and with one coordinate, so OLD,
        // DONE and KEEP are absent from it.
        sync(pass("MOVED", today.plusDays(1).toString(), 1));

        assertEquals(today.plusDays(1).toString(), new JSONObject(info.getString("MOVED_0", null)).getString("flightDate"));
        assertTrue(fires("MOVED_0"));
        assertFalse(fires("MOVED_1"));
        assertNull(info.getString("MOVED_1", null));
        assertFalse(fires("OLD_0"));
        assertFalse(fires("DONE_0"));
        // KEEP is absent from the second sync yet stays registered. The test expects a record
        // missing from a sync to survive unless it is three days past, like OLD, or was marked
        // notified, like DONE.
        assertTrue(fires("KEEP_0"));
        assertEquals(Collections.singleton("KEEP_0"), keysStartingWith("OLD", "DONE", "KEEP"));
    }

    private java.util.Set<String> keysStartingWith(String... rls) {
        java.util.Set<String> keys = new java.util.HashSet<>();
        for (String key : info.getAll().keySet()) {
            for (String rl : rls) if (key.startsWith(rl + "_")) keys.add(key);
        }
        return keys;
    }

    @Test
    public void oldestEntriesAreEvictedPastTwenty() throws Exception {
        String today = LocalDate.now().toString();
        SharedPreferences.Editor editor = info.edit();
        // savedAt = 1000 + (i * 7 % 19) gives the 19 records distinct values from 1000 to 1018 in
        // shuffled order. S19 gets 1000 (133 % 19 = 0) and is the oldest; S8 gets 1018 (56 % 19 =
        // 18) and is the newest.
        for (int i = 1; i <= 19; i++) {
            editor.putString("S" + i + "_0", new JSONObject().put("recordLocator", "S" + i)
                    .put("flightDate", today).put("savedAt", 1000L + (i * 7 % 19)).toString());
        }
        editor.commit();

        // The 19 stored records plus NEW_0 and NEW_1 make 21. One must go to keep 20, and the test
        // expects it to be S19_0, which has the smallest savedAt.
        sync(pass("NEW", today, 2));

        assertEquals(20, info.getAll().size());
        assertNull(info.getString("S19_0", null));
        assertTrue(info.contains("S8_0"));
        assertTrue(fires("NEW_1"));
    }
}

/*
 * Robolectric tests for the foreground service that posts a traveler record to "/traveler" after a
 * geofence entry. Each test points the system property "cyvovo.traveler.api.url" at a
 * MockWebServer. Setup registers one reservation with two geofences and locks its gate as the
 * receiver would. start() launches the service with the receiver's five extras, and awaitStop
 * waits until it stops itself, then checks that its geofences, "geofence_info" and gate are
 * cleared. The cases cover an HTTP 200, an HTTP 500, no network before the wait ends, and
 * NetworkUtils.awaitNetwork directly.
 */
package com.cyvovo.cyvovo.service;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;

import app.boardingpass.BoardingPassManager;

import com.google.android.gms.location.GeofencingClient;

import kotlin.Unit;

import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetwork;

import java.time.Duration;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import util.NetworkUtils;

@RunWith(RobolectricTestRunner.class)
public class GeofenceApiForegroundServiceTest {
    private final MockWebServer server = new MockWebServer();
    /**
     * An ISO date string such as "2024-05-01", computed once so the pass date and the stored
     * flight date compare equal.
     */
    private final String today = LocalDate.now().toString();
    private Application app;
    private SharedPreferences flutter;

    @Before
    public void setUp() throws Exception {
        server.start();
        // The service builds its request URL from this property, so the POST reaches the mock
        // server.
        System.setProperty("cyvovo.traveler.api.url", server.url("/").toString());
        app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS,
                Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_BACKGROUND_LOCATION);
        flutter = app.getSharedPreferences("FlutterSharedPreferences", 0);
        flutter.edit().putString("flutter.fcm_token", "tok-1").putString("flutter.device_id", "dev-1").commit();
        JSONArray coordinates = new JSONArray().put(new JSONObject().put("lat", 37.5).put("lon", 126.8));
        // put returns the same array, so the coordinate is appended to itself, giving two
        // coordinates and the ids "ABC123_0" and "ABC123_1".
        BoardingPassManager.INSTANCE.syncGeofences(app, List.of(new JSONObject().put("recordLocator", "ABC123")
                .put("origin", "GMP").put("flightDate", today).put("coordinates", coordinates.put(coordinates.get(0)))));
        shadowOf(getMainLooper()).idle();
        // Locking here mirrors the receiver holding the gate before the start, so awaitStop can
        // prove the service releases it.
        BoardingPassManager.INSTANCE.lock(app, "ABC123");
    }

    @After
    public void tearDown() throws Exception {
        System.clearProperty("cyvovo.traveler.api.url");
        server.shutdown();
    }

    /** Starts the service as the receiver does. */
    private GeofenceApiForegroundService start() {
        Intent intent = new Intent(app, GeofenceApiForegroundService.class).putExtra("geofenceId", "ABC123_0")
                .putExtra("recordLocator", "ABC123").putExtra("nationality", "KR")
                .putExtra("fcmToken", "tok-1").putExtra("deviceId", "dev-1");
        GeofenceApiForegroundService service = Robolectric.buildService(GeofenceApiForegroundService.class, intent)
                .create().startCommand(0, 1).get();
        // The service must enter the foreground with notification id 1001 during onStartCommand.
        assertEquals(1001, shadowOf(service).getLastForegroundNotificationId());
        return service;
    }

    /** Runs the service until it stops itself; the reservation's geofences and gate are gone then. */
    private void awaitStop(GeofenceApiForegroundService service) throws Exception {
        // The API call runs off the main thread, so this polls for up to 500 × 10 ms = 5 s,
        // draining the main looper each round so posted callbacks run.
        for (int i = 0; i < 500 && !shadowOf(service).isStoppedBySelf(); i++) {
            Thread.sleep(10);
            shadowOf(getMainLooper()).idle();
        }
        assertTrue(shadowOf(service).isStoppedBySelf());
        shadowOf(getMainLooper()).idle();
        // With both geofences removed, the trigger must report false for each id.
        assertFalse(GeofencingClient.trigger(app, 1, "ABC123_0", "ABC123_1"));
        assertTrue(app.getSharedPreferences("geofence_info", 0).getAll().isEmpty());
        assertFalse(app.getSharedPreferences("geofence_gate", 0).contains("ABC123"));
    }

    /**
     * Queues exactly one response, so a second request would get no answer. takeRequest returns
     * null if nothing arrives within 5 s.
     */
    private RecordedRequest run(int status) throws Exception {
        server.enqueue(new MockResponse().setResponseCode(status));
        GeofenceApiForegroundService service = start();
        RecordedRequest request = server.takeRequest(5, TimeUnit.SECONDS);
        awaitStop(service);
        return request;
    }

    private List<String> arrivalNotices() {
        List<String> texts = new ArrayList<>();
        NotificationManager nm = app.getSystemService(NotificationManager.class);
        for (Notification n : shadowOf(nm).getAllNotifications()) {
            // String.valueOf turns a missing big text into "null" instead of throwing.
            if ("geofence_debug".equals(n.getChannelId())) texts.add(String.valueOf(n.extras.get(Notification.EXTRA_BIG_TEXT)));
        }
        return texts;
    }

    @Test
    public void apiSuccessStoresTheFlightDateAndMarksTheRecordNotified() throws Exception {
        RecordedRequest request = run(200);

        // The request body carries the token, device id, nationality and locator taken from the
        // start extras.
        assertEquals("POST /traveler", request.getMethod() + " " + request.getPath());
        JSONObject body = new JSONObject(request.getBody().readUtf8());
        assertEquals("tok-1 dev-1 KR ABC123", body.getString("fcmToken") + " " + body.getString("deviceId")
                + " " + body.getString("nationality") + " " + body.getString("recordLocator"));
        // On success, the flight date is stored under "flutter.flight_date_" plus the locator, and
        // no arrival notice is shown.
        assertEquals(today, flutter.getString("flutter.flight_date_ABC123", null));
        assertTrue(arrivalNotices().isEmpty());
    }

    @Test
    public void apiFailureRemovesTheGeofencesAndShowsTheArrivalNotice() throws Exception {
        // A 500 leaves no flight date and posts exactly one arrival notice on "geofence_debug".
        run(500);

        assertNull(flutter.getString("flutter.flight_date_ABC123", null));
        assertEquals(List.of("공항 도착! 즐거운 여행을 위해 탑승권에서 탑승구와 탑승시간을 확인해 주세요."), arrivalNotices());
    }

    @Test
    public void noNetworkWithinTheWaitRemovesTheGeofencesAndReleasesTheGate() throws Exception {
        // A null active network makes the device look offline.
        shadowOf(app.getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(null);
        GeofenceApiForegroundService service = start();
        // Advances 15 s of looper time so the network wait runs out with nothing available.
        shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(15));

        awaitStop(service);
        // The timeout path sends no request and shows no notice, yet still clears the geofences
        // and gate.
        assertEquals(0, server.getRequestCount());
        assertTrue(arrivalNotices().isEmpty());
    }

    @Test
    public void aNetworkOfAnyTransportComingUpEndsTheWaitWithoutTimeout() {
        ConnectivityManager cm = app.getSystemService(ConnectivityManager.class);
        shadowOf(cm).setActiveNetworkInfo(null);
        List<String> outcomes = new ArrayList<>();
        // The callbacks return Unit because awaitNetwork takes Kotlin function types.
        NetworkUtils.Companion.awaitNetwork(app, 15000L,
                () -> { outcomes.add("available"); return Unit.INSTANCE; },
                () -> { outcomes.add("timeout"); return Unit.INSTANCE; });
        // Calls onAvailable on every registered callback with a bare network handle 7, which has
        // no transport set.
        shadowOf(cm).getNetworkCallbacks().forEach(cb -> cb.onAvailable(ShadowNetwork.newInstance(7)));
        // Even after the full 15000 ms has passed, only "available" is recorded, so the timeout
        // must not fire once the network came up.
        shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(15));
        assertEquals(List.of("available"), outcomes);
    }
}

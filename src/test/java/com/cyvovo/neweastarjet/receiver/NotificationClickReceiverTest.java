/*
 * Robolectric tests follow a push from PushReceiver's broadcast to the click on its notification.
 * push builds the JSON the MQTT connection delivers and broadcasts it; click fires the content
 * intent of the notification whose text matches and returns the activity started. setUp points the
 * push server at a MockWebServer, stores notification consent and resets MainActivity's static
 * created flag and pending URL. Before any main screen exists, a click starts IntroActivity in a
 * new task, reports the read and leaves the link for the main screen's resume; once one exists, a
 * click opens MainActivity directly.
 */
package com.cyvovo.neweastarjet.receiver;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;

import com.cyvovo.neweastarjet.component.activity.IntroActivity;
import com.cyvovo.neweastarjet.component.activity.MainActivity;
import com.cyvovo.neweastarjet.util.AgreePreferences;
import com.valtarel.sdk.push.PushReceiver;

import java.lang.reflect.Field;
import java.util.concurrent.TimeUnit;

import lib.push.core.common.util.PreferenceUtil;
import lib.push.core.database.MessageDatabase;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class NotificationClickReceiverTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private final MockWebServer pushServer = new MockWebServer();

    @Before
    public void setUp() throws Exception {
        pushServer.start();
        PreferenceUtil.put(app, "push_server_url", pushServer.url("/").toString());
        // Consent is stored as "Y" so the pushes below become notifications that click can find.
        PreferenceUtil.put(app, "noti_flag", "Y");
        // No older main screen has been created yet in this process.
        Field created = MainActivity.class.getDeclaredField("created");
        created.setAccessible(true);
        created.set(null, false);
        MainActivity.Companion.setPendingUrl(null);
    }

    @After
    public void tearDown() throws Exception {
        pushServer.shutdown();
    }

    /** Delivers a push as the MQTT connection does. */
    private void push(String id, String data) throws Exception {
        // notiMsg is "공지 " plus the id, which is what click matches on; a null data leaves "d"
        // out, since JSONObject.put with null removes the key.
        String message = new JSONObject().put("i", id).put("notiTitle", "공지").put("t", "T")
                .put("notiMsg", "공지 " + id).put("popupFlag", "N").put("d", data).toString();
        // Action and extra names are those the MQTT connection broadcasts with; idling lets the
        // receiver finish and post its notification.
        app.sendBroadcast(new Intent(app, PushReceiver.class).setAction("org.mosquitto.android.mqtt.MSGRECVD")
                .putExtra("org.mosquitto.android.mqtt.MSG", message));
        shadowOf(getMainLooper()).idle();
    }

    /** Clicks the push's notification, returns the started screen. */
    private Intent click(String id) throws Exception {
        NotificationManager manager = (NotificationManager) app.getSystemService(Application.NOTIFICATION_SERVICE);
        for (Notification notification : shadowOf(manager).getAllNotifications()) {
            // Every notification with that text has its intent sent; if none matches, nothing new
            // starts and the next started activity may be null.
            if (("공지 " + id).equals(String.valueOf(notification.extras.getCharSequence(Notification.EXTRA_TEXT)))) {
                notification.contentIntent.send();
            }
        }
        shadowOf(getMainLooper()).idle();
        // getNextStartedActivity consumes the intent, so each call sees a later start.
        return shadowOf(app).getNextStartedActivity();
    }

    @Test
    public void clickReportsTheReadAndOpensTheIntroWithTheLink() throws Exception {
        push("n1", "{\"l\":\"https://m.airline.example/notice/7\"}");
        // A second push with another link shows the click carries n1's own link, not the most
        // recent one.
        push("n9", "{\"l\":\"https://m.airline.example/notice/9\"}");
        Intent started = click("n1");
        assertEquals(IntroActivity.class.getName(), started.getComponent().getClassName());
        // The start comes from outside any activity, so the intent needs FLAG_ACTIVITY_NEW_TASK.
        assertTrue((started.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);

        RecordedRequest read = pushServer.takeRequest(5, TimeUnit.SECONDS);
        assertEquals("/api/readMsg", read.getPath());
        assertTrue(read.getBody().readUtf8().contains("\"msgId\":\"n1\""));
        // The read is recorded in the local message database as well as sent to the server.
        assertEquals("Y", MessageDatabase.getInstance(app).selectMessage("n1").readFlag);

        // The intro leads to the main screen, which opens the link on resume.
        AgreePreferences.Companion.getInstance().setFirstLaunch(false);
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        Intent detail = shadowOf(main).getNextStartedActivity();
        // The detail screen gets notice/7 from n1, not notice/9 from n9.
        assertEquals("https://m.airline.example/notice/7", detail.getStringExtra(MainActivity.Extra.url.name()));
    }

    @Test
    public void onceMainExistsClickOpensItAndNonJsonOrMissingDataStoresNoLink() throws Exception {
        AgreePreferences.Companion.getInstance().setFirstLaunch(false);
        ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class).setup();

        // One payload that is not JSON and one with no "d" key at all; neither yields a link.
        for (String data : new String[] {"not json", null}) {
            // The ids become "n2not json" and "n2null", so each round finds its own notification.
            push("n2" + data, data);
            Intent started = click("n2" + data);
            assertEquals(MainActivity.class.getName(), started.getComponent().getClassName());
            // Pausing and resuming gives the main screen its chance to open a stored link; no
            // started activity means none was stored.
            main.pause().resume();
            assertNull(shadowOf(main.get()).getNextStartedActivity());
        }
    }
}

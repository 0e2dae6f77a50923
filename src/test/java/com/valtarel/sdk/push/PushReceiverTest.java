/*
 * Robolectric tests send PushReceiver a push as the MQTT connection does and check its rules:
 * quiet hours, popups, notification channels and images. push builds the JSON with title, type
 * "P", message, popupFlag and an optional image URL, broadcasts it with the MQTT action and extra,
 * and idles the main looper so the receiver's work is done before assertions. Consent is set to
 * "Y" before each test so a push is shown unless a rule stops it. notifications lists what the
 * notification manager holds.
 */
package com.valtarel.sdk.push;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Intent;
import android.graphics.Bitmap;
import android.widget.TextView;

import lib.push.core.common.util.PreferenceUtil;
import lib.push.core.database.MessageDatabase;

import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okio.Buffer;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.ByteArrayOutputStream;
import java.time.Duration;
import java.util.List;

/** PushReceiver's rules for a push delivered as the MQTT connection delivers it. */
@RunWith(RobolectricTestRunner.class)
public class PushReceiverTest {
    private final Application app = RuntimeEnvironment.getApplication();

    @Before
    public void agreed() {
        PreferenceUtil.put(app, "noti_flag", "Y");
    }

    private void push(String id, String popupFlag) throws Exception {
        // With a null image JSONObject.put leaves notiImg out of the message.
        push(id, popupFlag, null);
    }

    private void push(String id, String popupFlag, String image) throws Exception {
        app.sendBroadcast(new Intent(app, PushReceiver.class).setAction("org.mosquitto.android.mqtt.MSGRECVD")
                .putExtra("org.mosquitto.android.mqtt.MSG", new JSONObject().put("i", id).put("notiTitle", "좌석 배정")
                        .put("t", "P").put("notiMsg", "좌석이 배정되었습니다").put("popupFlag", popupFlag)
                        .put("notiImg", image).toString()));
        shadowOf(getMainLooper()).idle();
    }

    private List<Notification> notifications() {
        return shadowOf((NotificationManager) app.getSystemService(Application.NOTIFICATION_SERVICE)).getAllNotifications();
    }

    @Test
    public void messageInTheQuietHoursIsDropped() throws Exception {
        PreferenceUtil.put(app, "etq_start", "0000");
        // The quiet window runs from 0000 to 2359, so the push falls inside it at nearly any time
        // of day the test runs.
        PreferenceUtil.put(app, "etq_end", "2359");
        push("q1", "N");

        assertTrue(notifications().isEmpty());
        // A dropped push is not stored either, not only left unshown.
        assertNull(MessageDatabase.getInstance(app).selectMessage("q1"));
    }

    @Test
    public void popupMessageOpensThePopupScreenOnlyWithTheAlertFlag() throws Exception {
        push("p1", "Y");
        // popupFlag Y alone starts no popup while alert_flag is unset.
        assertNull(shadowOf(app).getNextStartedActivity());

        PreferenceUtil.put(app, "alert_flag", "Y");
        push("p2", "Y");
        Intent started = shadowOf(app).getNextStartedActivity();
        assertEquals(PushPopupActivity.class.getName(), started.getComponent().getClassName());

        // The popup shows the push's title and message from its intent, and its close button
        // finishes it.
        PushPopupActivity popup = Robolectric.buildActivity(PushPopupActivity.class, started).setup().get();
        assertEquals("좌석 배정", ((TextView) popup.findViewById(com.cyvovo.cyvovo.R.id.push_popup_title)).getText().toString());
        assertEquals("좌석이 배정되었습니다", ((TextView) popup.findViewById(com.cyvovo.cyvovo.R.id.push_popup_message)).getText().toString());
        popup.findViewById(com.cyvovo.cyvovo.R.id.push_popup_close).performClick();
        assertTrue(popup.isFinishing());
    }

    @Test
    public void changedSettingsReplaceOnlyTheSdkChannelWithALitOne() throws Exception {
        NotificationManager manager = (NotificationManager) app.getSystemService(Application.NOTIFICATION_SERVICE);
        // A channel the SDK did not create, which must be left alone when the SDK's own channel
        // changes.
        manager.createNotificationChannel(new NotificationChannel("cyvovo_geofence_channel", "Geofence", NotificationManager.IMPORTANCE_LOW));
        push("v1", "N");
        PreferenceUtil.put(app, "vibe_flag", "Y");
        // The first push made channel "0"; after vibe_flag changes, the second push deletes "0"
        // and makes "1", which has lights on.
        push("v2", "N");

        assertTrue(shadowOf(manager).isChannelDeleted("0"));
        assertFalse(shadowOf(manager).isChannelDeleted("cyvovo_geofence_channel"));
        assertTrue(manager.getNotificationChannel("1").shouldShowLights());
    }

    @Test
    public void textPushAfterAnImagePushShowsNoPicture() throws Exception {
        // A 4×4 PNG served as the push's image.
        Bitmap bitmap = Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888);
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        bitmap.compress(Bitmap.CompressFormat.PNG, 100, png);
        try (MockWebServer images = new MockWebServer()) {
            images.enqueue(new MockResponse().setBody(new Buffer().write(png.toByteArray())));
            push("g1", "N", images.url("/g1.png").toString());
            // ImageLoader hands on its responses in batches, 100 ms apart on the main looper's clock.
            for (int i = 0; i < 200 && notifications().isEmpty(); i++) {
                // The sleep gives the download thread real time, while idleFor moves the looper
                // clock that the batched delivery waits on.
                Thread.sleep(25);
                shadowOf(getMainLooper()).idleFor(Duration.ofMillis(25));
            }
        }
        // The image push's notification carries the picture.
        assertNotNull(notifications().get(0).extras.get(Notification.EXTRA_PICTURE));

        push("g2", "N");
        // Group summaries are left out; of the two pushes' notifications only g1's has a picture,
        // so g2 does not reuse the earlier image.
        assertEquals(2, notifications().stream().filter(n -> (n.flags & Notification.FLAG_GROUP_SUMMARY) == 0).count());
        assertEquals(1, notifications().stream().filter(n -> n.extras.get(Notification.EXTRA_PICTURE) != null).count());
    }
}

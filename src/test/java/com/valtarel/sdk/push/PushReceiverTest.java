package com.valtarel.sdk.push;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.widget.TextView;

import lib.push.core.common.util.PreferenceUtil;
import lib.push.core.database.MessageDatabase;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.List;

/** PushReceiver's rules for a push delivered as the MQTT connection delivers it. */
@RunWith(RobolectricTestRunner.class)
public class PushReceiverTest {
    private final Application app = RuntimeEnvironment.getApplication();

    /** Stands for the app's click receiver, which the settings name. */
    public static class ClickReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    @Before
    public void agreed() {
        PreferenceUtil.put(app, "noti_flag", "Y");
    }

    private void push(String id, String popupFlag) {
        app.sendBroadcast(new Intent(app, PushReceiver.class).setAction("org.mosquitto.android.mqtt.MSGRECVD")
                .putExtra("org.mosquitto.android.mqtt.MSG", "{\"i\":\"" + id + "\",\"notiTitle\":\"좌석 배정\",\"t\":\"P\","
                        + "\"notiMsg\":\"좌석이 배정되었습니다\",\"popupFlag\":\"" + popupFlag + "\"}"));
        shadowOf(getMainLooper()).idle();
    }

    private List<Notification> notifications() {
        return shadowOf((NotificationManager) app.getSystemService(Application.NOTIFICATION_SERVICE)).getAllNotifications();
    }

    @Test
    public void messageInTheQuietHoursIsDropped() {
        PreferenceUtil.put(app, "etq_start", "0000");
        PreferenceUtil.put(app, "etq_end", "2359");
        push("q1", "N");

        assertTrue(notifications().isEmpty());
        assertNull(MessageDatabase.getInstance(app).selectMessage("q1"));
    }

    @Test
    public void popupMessageOpensThePopupScreenOnlyWithTheAlertFlag() {
        push("p1", "Y");
        assertNull(shadowOf(app).getNextStartedActivity());

        PreferenceUtil.put(app, "alert_flag", "Y");
        push("p2", "Y");
        Intent started = shadowOf(app).getNextStartedActivity();
        assertEquals(PushPopupActivity.class.getName(), started.getComponent().getClassName());

        PushPopupActivity popup = Robolectric.buildActivity(PushPopupActivity.class, started).setup().get();
        assertEquals("좌석 배정", ((TextView) popup.findViewById(com.cyvovo.cyvovo.R.id.push_popup_title)).getText().toString());
        assertEquals("좌석이 배정되었습니다", ((TextView) popup.findViewById(com.cyvovo.cyvovo.R.id.push_popup_message)).getText().toString());
        popup.findViewById(com.cyvovo.cyvovo.R.id.push_popup_close).performClick();
        assertTrue(popup.isFinishing());
    }

    @Test
    public void notificationClickIsForwardedToTheConfiguredClickReceiver() throws Exception {
        PreferenceUtil.put(app, "noti_receiver_class", ClickReceiver.class.getName());
        push("c1", "N");

        notifications().get(0).contentIntent.send();
        shadowOf(getMainLooper()).idle();

        List<Intent> sent = shadowOf(app).getBroadcastIntents();
        Intent forwarded = sent.get(sent.size() - 1);
        assertEquals(ClickReceiver.class.getName(), forwarded.getComponent().getClassName());
        assertEquals("c1", forwarded.getStringExtra("i"));
        assertEquals(app.getPackageName(), forwarded.getPackage());
    }
}

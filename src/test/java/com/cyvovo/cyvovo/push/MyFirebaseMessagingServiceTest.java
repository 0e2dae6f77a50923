/*
 * Robolectric tests for the Firebase messaging service: how it shows pushes and how it stores a
 * new token. appIn sets the app's process importance as ActivityManager reports it. message builds
 * a RemoteMessage whose data always carries a title and body, and which can also carry a
 * notification part. shown counts only notifications on "default_channel". Together these check
 * that the notification part is used in the foreground and that only data-only messages are shown
 * in the background.
 */
package com.cyvovo.cyvovo.push;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.os.Bundle;

import com.cyvovo.cyvovo.base.BaseMainActivity;
import com.google.firebase.messaging.RemoteMessage;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class MyFirebaseMessagingServiceTest {
    private Application app;
    private MyFirebaseMessagingService service;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        service = Robolectric.buildService(MyFirebaseMessagingService.class).create().get();
    }

    /**
     * Lists a single running process, named after the app's package, so the given importance alone
     * decides foreground or background.
     */
    private void appIn(int importance) {
        ActivityManager.RunningAppProcessInfo process = new ActivityManager.RunningAppProcessInfo();
        process.processName = app.getPackageName();
        process.importance = importance;
        shadowOf(app.getSystemService(ActivityManager.class)).setProcesses(List.of(process));
    }

    private static RemoteMessage message(boolean notificationPayload) {
        Bundle bundle = new Bundle();
        bundle.putString("title", "데이터 제목");
        bundle.putString("body", "데이터 본문");
        if (notificationPayload) {
            // These "gcm.n" keys are how RemoteMessage reads a notification part from its bundle.
            // Without them, the message holds only the data title and body.
            bundle.putString("gcm.n.e", "1");
            bundle.putString("gcm.n.title", "탑승 안내");
            bundle.putString("gcm.n.body", "탑승이 시작되었습니다.");
        }
        return new RemoteMessage(bundle);
    }

    private List<Notification> shown() {
        List<Notification> list = new ArrayList<>();
        for (Notification n : shadowOf(app.getSystemService(NotificationManager.class)).getAllNotifications()) {
            // Notifications on other channels are ignored, so only pushes posted by this service
            // are counted.
            if ("default_channel".equals(n.getChannelId())) list.add(n);
        }
        return list;
    }

    @Test
    public void foregroundMessageShowsANotificationThatOpensTheMainScreen() {
        appIn(ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND);

        service.onMessageReceived(message(true));

        // In the foreground, the notification part's title and text win over the data fields.
        Notification n = shown().get(0);
        assertEquals("탑승 안내", n.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("탑승이 시작되었습니다.", n.extras.getString(Notification.EXTRA_TEXT));
        // The tap intent must open BaseMainActivity.
        assertEquals(BaseMainActivity.class.getName(),
                shadowOf(n.contentIntent).getSavedIntent().getComponent().getClassName());
    }

    @Test
    public void inBackgroundOnlyDataMessagesAreShown() {
        appIn(ActivityManager.RunningAppProcessInfo.IMPORTANCE_CACHED);

        // In the background, a message that carries a notification part posts nothing on this
        // channel.
        service.onMessageReceived(message(true));
        assertTrue(shown().isEmpty());

        // A data-only message is shown even in the background, using the data title and body.
        service.onMessageReceived(message(false));
        assertEquals(1, shown().size());
        assertEquals("데이터 제목", shown().get(0).extras.getString(Notification.EXTRA_TITLE));
        assertEquals("데이터 본문", shown().get(0).extras.getString(Notification.EXTRA_TEXT));
    }

    @Test
    public void newTokenIsStoredForFlutterAndTheGeofenceEvents() {
        // The new token lands under "flutter.fcm_token", the key that the receiver test shows
        // being passed to the service as fcmToken.
        service.onNewToken("token-2");

        assertEquals("token-2", app.getSharedPreferences("FlutterSharedPreferences", 0)
                .getString("flutter.fcm_token", null));
    }
}

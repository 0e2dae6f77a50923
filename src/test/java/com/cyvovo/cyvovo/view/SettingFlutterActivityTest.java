/*
 * Robolectric test for the settings Flutter activity's method channels, driving them as Dart would
 * through the engine's DartExecutor. send passes a method call to a channel and returns a one-slot
 * array, so a reply that arrives later can still be seen. call reads the slot at once. The single
 * test walks status, a notification request that waits for the permission result, location status,
 * and closing the page.
 */
package com.cyvovo.cyvovo.view;

import static android.Manifest.permission.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.pm.PackageManager;

import io.flutter.embedding.engine.dart.DartExecutor;
import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;

import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

@RunWith(RobolectricTestRunner.class)
public class SettingFlutterActivityTest {
    /**
     * A field initialiser, so each test gets a freshly set-up activity and its engine's executor.
     */
    SettingFlutterActivity activity = Robolectric.buildActivity(SettingFlutterActivity.class).setup().get();
    DartExecutor dart = activity.getFlutterEngine().getDartExecutor();

    /** Calls the platform as Dart would; holds the reply ("<none>" while none came). */
    Object[] send(String channel, String method) {
        Object[] reply = {"<none>"};
        dart.handlePlatformMessage(channel, new MethodCall(method, null), new MethodChannel.Result() {
            public void success(Object result) { reply[0] = result; }
            // An error reply stores only its code.
            public void error(String code, String message, Object details) { reply[0] = code; }
            public void notImplemented() { reply[0] = "notImplemented"; }
        });
        return reply;
    }

    Object call(String channel, String method) {
        return send(channel, method)[0];
    }

    @Test
    public void channelsAnswerThroughPermissionFlow() {
        // With no permission granted, notification reports "denied" and location "none".
        Map<?, ?> status = (Map<?, ?>) call("cyvovo/webview", "getStatus");
        assertEquals("denied", status.get("notification"));
        assertEquals("none", status.get("location"));
        assertTrue(status.containsKey("battery") && status.containsKey("dataSaver"));

        // The reply waits for the user's answer to the permission request.
        Object[] reply = send("cyvovo/webview", "requestNotificationOnly");
        // The channel has not answered yet, because the reply is held until the permission result
        // comes back.
        assertEquals("<none>", reply[0]);
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(POST_NOTIFICATIONS);
        // Answering the last request with PERMISSION_GRANTED completes the held reply with true.
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
                new int[] {PackageManager.PERMISSION_GRANTED});
        assertEquals(Boolean.TRUE, reply[0]);

        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(ACCESS_FINE_LOCATION);
        // Fine location alone, without background location, yields "N".
        assertEquals("N", call("cyvovo/locationPermissions", "getLocationStatus"));

        // Closing replies null and finishes the activity.
        assertNull(call("cyvovo/setting_close", "closeSettingPage"));
        assertTrue(activity.isFinishing());
    }
}

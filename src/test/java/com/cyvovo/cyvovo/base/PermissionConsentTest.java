package com.cyvovo.cyvovo.base;

import static android.Manifest.permission.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.os.PowerManager;
import android.provider.Settings;
import android.webkit.WebView;

import java.time.Duration;

import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.QueueDispatcher;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class PermissionConsentTest {
    @Rule public MockWebServer adServer = new MockWebServer();

    Application app = RuntimeEnvironment.getApplication();
    SharedPreferences prefs = app.getSharedPreferences("FlutterSharedPreferences", 0);
    ActivityController<BaseMainActivity> controller;
    BaseMainActivity activity;
    WebView webView;
    WebAppInterface bridge;

    @Before
    public void start() {
        ((QueueDispatcher) adServer.getDispatcher()).setFailFast(true);
        System.setProperty("cyvovo.ad.url", adServer.url("/ad/ad.json").toString());
        controller = Robolectric.buildActivity(BaseMainActivity.class).setup();
        activity = controller.get();
        webView = activity.getWebView();
        bridge = (WebAppInterface) shadowOf(webView).getJavascriptInterface("cyvovo");
    }

    @After
    public void stop() {
        System.clearProperty("cyvovo.ad.url");
    }

    void clickPositive() {
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    void returnFromBatterySettings() {
        shadowOf(app.getSystemService(PowerManager.class)).setIgnoringBatteryOptimizations(app.getPackageName(), true);
        controller.pause().resume();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
    }

    String lastScript() {
        return shadowOf(webView).getLastEvaluatedJavascript();
    }

    @Test
    public void positiveButtonsStoreConsentAskPermissionAndSendIt() {
        bridge.pushAgree(true);
        clickPositive();
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        assertArrayEquals(new String[] {POST_NOTIFICATIONS}, request.requestedPermissions);
        assertNull(lastScript());

        shadowOf(app).grantPermissions(POST_NOTIFICATIONS);
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
                new int[] {PackageManager.PERMISSION_GRANTED});
        assertEquals("eastar_setAgree(true, false);", lastScript());
        assertTrue(bridge.isPushAgree());

        // Location already always; the suite stops at the battery settings screen until the user is back.
        shadowOf(app).grantPermissions(ACCESS_FINE_LOCATION, ACCESS_BACKGROUND_LOCATION);
        bridge.marketingAgree(true);
        clickPositive();
        assertEquals("Y", prefs.getString("flutter.location_consent", null));
        assertEquals(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS, shadowOf(activity).getNextStartedActivity().getAction());
        assertTrue(activity.permFlow.isPending());

        returnFromBatterySettings();
        assertEquals("Y", prefs.getString("flutter.permission_check", null));
        assertFalse(activity.permFlow.isPending());
        assertEquals("eastar_setAgree(true, true);", lastScript());

        bridge.marketingAgree(false);
        clickPositive();
        assertEquals("eastar_setAgree(true, false);", lastScript());
        assertFalse(bridge.isMarketingAgree());

        // A second agreement: checkPermissions' gate no longer passes, the flow goes on by itself.
        shadowOf(app.getSystemService(PowerManager.class)).setIgnoringBatteryOptimizations(app.getPackageName(), false);
        bridge.marketingAgree(true);
        clickPositive();
        assertTrue(activity.permFlow.isPending());
        returnFromBatterySettings();
        assertFalse(activity.permFlow.isPending());
        assertEquals("eastar_setAgree(true, true);", lastScript());
    }

    @Test
    public void checkPermissionsGoesOnOnlyWithCheckNAndConsentY() {
        shadowOf(app).grantPermissions(ACCESS_FINE_LOCATION);
        bridge.permissionCheck();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("N", prefs.getString("flutter.permission_check", "N"));

        prefs.edit().putString("flutter.location_consent", "Y").commit();
        bridge.permissionCheck();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("N", prefs.getString("flutter.permission_check", "N"));

        shadowOf(app).grantPermissions(POST_NOTIFICATIONS);
        bridge.permissionCheck();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("Y", prefs.getString("flutter.permission_check", "N"));
    }
}

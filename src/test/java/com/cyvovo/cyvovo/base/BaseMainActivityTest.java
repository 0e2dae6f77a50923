/*
 * Robolectric tests of the main web view screen and its page bridge. They cover what launch loads
 * and how back is shared among popup pages, the page and its history. They also cover the
 * two-press exit and the ad screen, the values the bridge sends back as scripts, and the consent
 * dialogs with the permission flow they start. Load error reporting and popup windows across
 * recreation are tested too. Each test starts from a fresh launch, with the ad config cleared and
 * the loader pointed at a local MockWebServer. Page answers are given by calling the callback of
 * the last evaluated script, and main-looper work is idled before each check.
 */
package com.cyvovo.cyvovo.base;

import static android.Manifest.permission.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.PowerManager;
import android.provider.Settings;
import android.webkit.WebView;

import com.cyvovo.cyvovo.R;
import com.cyvovo.cyvovo.ad.AdConfigLoader;
import com.cyvovo.cyvovo.ad.AdViewActivity;
import com.cyvovo.cyvovo.view.PopupWindowView;

import io.flutter.embedding.engine.FlutterEngineCache;
import io.flutter.plugin.common.MethodCall;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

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
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

import util.AppUtil;

@RunWith(RobolectricTestRunner.class)
public class BaseMainActivityTest {
    @Rule public MockWebServer adServer = new MockWebServer();

    Application app = RuntimeEnvironment.getApplication();
    SharedPreferences prefs = app.getSharedPreferences("FlutterSharedPreferences", 0);
    ActivityController<BaseMainActivity> controller;
    BaseMainActivity activity;
    WebView webView;

    @Before
    public void start() {
        ((QueueDispatcher) adServer.getDispatcher()).setFailFast(true);
        System.setProperty("cyvovo.ad.url", adServer.url("/ad/ad.json").toString());
        // Clears any ad config left by an earlier test, so back presses do not open the ad screen.
        AdConfigLoader.setCachedConfig(null);
        launch(new Intent(app, BaseMainActivity.class));
    }

    @After
    public void stop() {
        System.clearProperty("cyvovo.ad.url");
    }

    void launch(Intent intent) {
        controller = Robolectric.buildActivity(BaseMainActivity.class, intent).setup();
        activity = controller.get();
        webView = activity.getWebView();
    }

    /** Presses back and answers eastar_cangoback() as the page would. */
    void back(String canGoBack) {
        activity.getOnBackPressedDispatcher().onBackPressed();
        // The activity asks the page through a script with a callback. Feeding the string to that
        // callback is the page's answer as the activity receives it; null leaves the script
        // unanswered.
        if (canGoBack != null) shadowOf(webView).getLastEvaluatedJavascriptCallback().onReceiveValue(canGoBack);
        shadowOf(Looper.getMainLooper()).idle();
    }

    WebAppInterface bridge() {
        // The bridge object the page reaches under the name cyvovo.
        return (WebAppInterface) shadowOf(webView).getJavascriptInterface("cyvovo");
    }

    @Test
    public void launchLoadsHomeWithMobileAppAgentAndFetchesAdConfig() throws Exception {
        assertEquals(AppUtil.getHomeUrl(), shadowOf(webView).getLastLoadedUrl());
        assertTrue(webView.getSettings().getUserAgentString().endsWith(" mobileApp"));
        assertFalse(activity.getSupportActionBar().isShowing());
        // The ad config is fetched at launch, with a _ query parameter appended to the configured
        // path.
        assertTrue(adServer.takeRequest(5, TimeUnit.SECONDS).getPath().startsWith("/ad/ad.json?_="));
        // The version CyvoVo reads at start is the installed one, not its initial value.
        shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName()).versionName = "2.4.0";
        app.onCreate();
        assertEquals("2.4.0", bridge().appVersionName());
    }

    @Test
    public void detailModeLoadsItsUrlAndBackFinishes() {
        launch(new Intent(app, BaseMainActivity.class)
                .putExtra("DETAIL", true).putExtra("URL", "https://m.airline.example/detail"));
        assertEquals("https://m.airline.example/detail", shadowOf(webView).getLastLoadedUrl());
        // In detail mode, a back press the page declines ends the screen.
        back("false");
        assertTrue(activity.isFinishing());
    }

    @Test
    public void backClosesPopupThenAsksPageThenWalksHistory() {
        PopupWindowView popup = activity.getPopupView();
        popup.addPage(new WebView(activity));
        // An open popup page takes the first back press, and the page is not asked at all.
        back(null);
        assertEquals(0, popup.getChildCount());
        assertNull(shadowOf(webView).getLastEvaluatedJavascript());

        // When the page answers true, the activity hands the back press to the page through
        // eastar_back().
        back("true");
        assertEquals("eastar_back()", shadowOf(webView).getLastEvaluatedJavascript());

        webView.loadUrl("https://m.airline.example/sub");
        shadowOf(webView).setCanGoBack(true);
        // Off the home URL, with the page declining and history present, back walks the web view
        // history once and the screen stays.
        back("false");
        assertEquals(1, shadowOf(webView).getGoBackInvocations());
        assertFalse(activity.isFinishing());
    }

    @Test
    public void exitNeedsSecondPressWithin3sOrShowsTheAdScreen() {
        shadowOf(webView).setCanGoBack(true); // on the home URL history is not walked
        back("false");
        assertNotNull(ShadowToast.getTextOfLatestToast());
        // Moving the last press 3.1 s into the past puts the next press outside the 3 s window. It
        // counts as a first press again, so the screen stays.
        activity.lastBackPressTime -= 3100;
        back("false");
        assertFalse(activity.isFinishing());
        // This press falls within 3 s of the previous one and exits.
        back("false");
        assertTrue(activity.isFinishing());
        assertEquals(0, shadowOf(webView).getGoBackInvocations());

        launch(new Intent(app, BaseMainActivity.class));
        // With an enabled config that has an image, the first exit press starts the ad screen and
        // the main screen stays open.
        AdConfigLoader.setCachedConfig(new AdConfigLoader.AdConfig(true, "https://cdn.example/ad.png", null));
        back("false");
        assertEquals(AdViewActivity.class.getName(),
                shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        assertFalse(activity.isFinishing());
    }

    @Test
    public void getDeviceIdAnswersWithStoredIdOrNull() {
        bridge().getDeviceId();
        shadowOf(Looper.getMainLooper()).idle();
        // When no id is stored, it is sent as the JavaScript literal null.
        assertEquals("window.onDeviceIdReceived(null)", shadowOf(webView).getLastEvaluatedJavascript());

        prefs.edit().putString("flutter.device_id", "dev\"1").commit();
        bridge().getDeviceId();
        shadowOf(Looper.getMainLooper()).idle();
        // The stored value dev"1 arrives as the quoted literal "dev\"1", with its inner quote
        // escaped.
        assertEquals("window.onDeviceIdReceived(\"dev\\\"1\")", shadowOf(webView).getLastEvaluatedJavascript());
    }

    @Test
    public void setAgentReachesTheDeviceChannel() {
        List<MethodCall> calls = new ArrayList<>();
        // The launch leaves a Flutter engine cached as my_engine_id. This handler records every
        // call the bridge makes on the cyvovo/device channel.
        FlutterEngineCache.getInstance().get("my_engine_id").getDartExecutor()
                .setDartMethodHandler("cyvovo/device", (call, result) -> calls.add(call));
        bridge().setAgent("agent-7");
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("setAgentId", calls.get(0).method);
        // setAgent becomes a setAgentId call whose argument map holds the value under agentId.
        assertEquals("agent-7", ((Map<?, ?>) calls.get(0).arguments).get("agentId"));
    }

    @Test
    public void agreeDialogsNegativeSendsStoredState() {
        bridge().pushAgree(true);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        // pushAgree(true) asks for confirmation using the message for switching on.
        assertEquals(activity.getString(R.string.permission_dialog_message_on), shadowOf(dialog).getMessage().toString());
        dialog.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // Declining reports the stored state: both consents are false, as nothing has been stored
        // yet.
        assertEquals("eastar_setAgree(false, false);", shadowOf(webView).getLastEvaluatedJavascript());
    }

    @Test
    public void pageLoadErrorIsRelayedForMainFrameButNotForLocalhostOrSubresources() {
        EastarWebViewClient client = (EastarWebViewClient) shadowOf(webView).getWebViewClient();
        client.onPageStarted(webView, "https://m.airline.example/a", null);
        // Stops the load timeout begun by onPageStarted, so only onReceivedError can produce the
        // log lines checked below.
        client.cancelTimeout();
        webView.loadUrl("http://127.0.0.1:8080/x");
        // Errors for a localhost URL, and for a URL other than the one loaded in the web view, are
        // expected not to be logged.
        client.onReceivedError(webView, -2, "no host", "http://127.0.0.1:8080/x");
        client.onReceivedError(webView, -2, "no host", "https://cdn.example/logo.png");
        assertTrue(ShadowLog.getLogsForTag("cyvovo").stream().noneMatch(l -> l.msg.startsWith("onLoadError")));
        webView.loadUrl("https://m.airline.example/b");
        // A main-frame error is logged with the URL given to onPageStarted (/a, not the failing
        // /b) and with the error code -2.
        client.onReceivedError(webView, -2, "no host", "https://m.airline.example/b");
        assertTrue(ShadowLog.getLogsForTag("cyvovo").stream()
                .anyMatch(l -> l.msg.equals("onLoadError: https://m.airline.example/a (-2)")));
    }

    @Test
    public void windowsOpenedByPageArePopupPagesKeptOnRecreate() {
        PopupWindowView popup = activity.getPopupView();
        String[] urls = {"https://pay.example/", "https://pay.example/3ds"};
        for (String url : urls) {
            // Each window the page opens is handed a new WebView through the transport message.
            // onCreateWindow returning true reports the window as created, and the new view
            // becomes the last popup page.
            WebView.WebViewTransport transport = webView.new WebViewTransport();
            Message msg = Message.obtain(new Handler(Looper.getMainLooper()), 0, transport);
            assertTrue(shadowOf(webView).getWebChromeClient().onCreateWindow(webView, false, true, msg));
            assertSame(transport.getWebView(), popup.getChildAt(popup.getChildCount() - 1));
            shadowOf(transport.getWebView()).pushEntryToHistory(url);
        }

        // Recreation is expected to restore both popup pages in order, each at the URL its history
        // held.
        controller.recreate();
        activity = controller.get();
        webView = activity.getWebView();
        popup = activity.getPopupView();
        assertEquals(2, popup.getChildCount());
        for (int i = 0; i < urls.length; i++) {
            assertEquals(urls[i], ((WebView) popup.getChildAt(i)).copyBackForwardList().getCurrentItem().getUrl());
        }
    }

    void clickPositive() {
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    void returnFromBatterySettings() {
        // Granting the exemption and then pausing and resuming plays the user's return from the
        // settings screen. Idling 300 ms lets delayed main-thread work run.
        shadowOf(app.getSystemService(PowerManager.class)).setIgnoringBatteryOptimizations(app.getPackageName(), true);
        controller.pause().resume();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
    }

    @Test
    public void positiveButtonsStoreConsentAskPermissionAndSendIt() {
        bridge().pushAgree(true);
        clickPositive();
        // Agreeing to push asks for POST_NOTIFICATIONS, and the page hears nothing until the
        // result arrives.
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        assertArrayEquals(new String[] {POST_NOTIFICATIONS}, request.requestedPermissions);
        assertNull(shadowOf(webView).getLastEvaluatedJavascript());

        shadowOf(app).grantPermissions(POST_NOTIFICATIONS);
        // Delivering the result ends the flow, which reports push true and marketing false to the
        // page.
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
                new int[] {PackageManager.PERMISSION_GRANTED});
        assertEquals("eastar_setAgree(true, false);", shadowOf(webView).getLastEvaluatedJavascript());
        assertTrue(bridge().isPushAgree());

        // Location already always; the suite stops at the battery settings screen until the user is back.
        shadowOf(app).grantPermissions(ACCESS_FINE_LOCATION, ACCESS_BACKGROUND_LOCATION);
        bridge().marketingAgree(true);
        clickPositive();
        // Agreeing to marketing stores the location consent as Y.
        assertEquals("Y", prefs.getString("flutter.location_consent", null));
        // Location is already always, so the suite passes both location steps, opens the battery
        // exemption screen and then waits.
        assertEquals(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS, shadowOf(activity).getNextStartedActivity().getAction());
        assertTrue(activity.permFlow.isPending());

        // Back from settings with the exemption granted, the flow finishes and the page gets both
        // consents true.
        returnFromBatterySettings();
        assertFalse(activity.permFlow.isPending());
        assertEquals("eastar_setAgree(true, true);", shadowOf(webView).getLastEvaluatedJavascript());

        bridge().marketingAgree(false);
        clickPositive();
        // Withdrawing marketing reports it to the page as false.
        assertEquals("eastar_setAgree(true, false);", shadowOf(webView).getLastEvaluatedJavascript());
        assertFalse(bridge().isMarketingAgree());

        // A second agreement: checkPermissions' gate no longer passes, the flow goes on by itself.
        shadowOf(app.getSystemService(PowerManager.class)).setIgnoringBatteryOptimizations(app.getPackageName(), false);
        bridge().marketingAgree(true);
        clickPositive();
        // With the exemption revoked, the flow stops at the battery screen again.
        assertTrue(activity.permFlow.isPending());
        returnFromBatterySettings();
        assertFalse(activity.permFlow.isPending());
        assertEquals("eastar_setAgree(true, true);", shadowOf(webView).getLastEvaluatedJavascript());
    }

    @Test
    public void checkPermissionsGoesOnOnlyWithCheckNAndConsentY() {
        // Precise location alone leaves the flag at N while location consent is still missing.
        shadowOf(app).grantPermissions(ACCESS_FINE_LOCATION);
        bridge().permissionCheck();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("N", prefs.getString("flutter.permission_check", "N"));

        prefs.edit().putString("flutter.location_consent", "Y").commit();
        bridge().permissionCheck();
        shadowOf(Looper.getMainLooper()).idle();
        // Consent Y without the notification permission still leaves the flag at N.
        assertEquals("N", prefs.getString("flutter.permission_check", "N"));

        shadowOf(app).grantPermissions(POST_NOTIFICATIONS);
        bridge().permissionCheck();
        shadowOf(Looper.getMainLooper()).idle();
        // Once notifications are granted as well, the check goes on and sets
        // flutter.permission_check to Y.
        assertEquals("Y", prefs.getString("flutter.permission_check", "N"));
    }
}

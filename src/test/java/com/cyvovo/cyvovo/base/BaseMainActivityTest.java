package com.cyvovo.cyvovo.base;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.webkit.WebView;

import com.cyvovo.cyvovo.R;
import com.cyvovo.cyvovo.ad.AdConfigLoader;
import com.cyvovo.cyvovo.ad.AdViewActivity;
import com.cyvovo.cyvovo.view.PopupWindowView;

import io.flutter.embedding.engine.FlutterEngineCache;
import io.flutter.plugin.common.MethodCall;

import java.util.ArrayList;
import java.util.List;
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
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

import util.AppUtil;

@RunWith(RobolectricTestRunner.class)
public class BaseMainActivityTest {
    @Rule public MockWebServer adServer = new MockWebServer();

    ActivityController<BaseMainActivity> controller;
    BaseMainActivity activity;
    WebView webView;

    @Before
    public void start() {
        ((QueueDispatcher) adServer.getDispatcher()).setFailFast(true);
        System.setProperty("cyvovo.ad.url", adServer.url("/ad/ad.json").toString());
        AdConfigLoader.setCachedConfig(null);
        launch(new Intent(RuntimeEnvironment.getApplication(), BaseMainActivity.class));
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
        if (canGoBack != null) shadowOf(webView).getLastEvaluatedJavascriptCallback().onReceiveValue(canGoBack);
        shadowOf(Looper.getMainLooper()).idle();
    }

    WebAppInterface bridge() {
        return (WebAppInterface) shadowOf(webView).getJavascriptInterface("cyvovo");
    }

    @Test
    public void launchLoadsHomeWithMobileAppAgentAndFetchesAdConfig() throws Exception {
        assertEquals(AppUtil.getHomeUrl(), shadowOf(webView).getLastLoadedUrl());
        assertTrue(webView.getSettings().getUserAgentString().endsWith(" mobileApp"));
        assertFalse(activity.getSupportActionBar().isShowing());
        assertTrue(adServer.takeRequest(5, TimeUnit.SECONDS).getPath().startsWith("/ad/ad.json?_="));
        assertEquals("1.0.0", bridge().appVersionName());
    }

    @Test
    public void detailModeLoadsItsUrlAndBackFinishes() {
        launch(new Intent(RuntimeEnvironment.getApplication(), BaseMainActivity.class)
                .putExtra("DETAIL", true).putExtra("URL", "https://m.airline.example/detail"));
        assertEquals("https://m.airline.example/detail", shadowOf(webView).getLastLoadedUrl());
        back("false");
        assertTrue(activity.isFinishing());
    }

    @Test
    public void backClosesPopupThenAsksPageThenWalksHistory() {
        PopupWindowView popup = activity.getPopupView();
        popup.addPage(new WebView(activity));
        back(null);
        assertEquals(0, popup.getChildCount());
        assertNull(shadowOf(webView).getLastEvaluatedJavascript());

        back("true");
        assertEquals("eastar_back()", shadowOf(webView).getLastEvaluatedJavascript());

        webView.loadUrl("https://m.airline.example/sub");
        shadowOf(webView).setCanGoBack(true);
        back("false");
        assertEquals(1, shadowOf(webView).getGoBackInvocations());
        assertFalse(activity.isFinishing());
    }

    @Test
    public void exitNeedsSecondPressWithin3sOrShowsTheAdScreen() {
        shadowOf(webView).setCanGoBack(true); // on the home URL history is not walked
        back("false");
        assertNotNull(ShadowToast.getTextOfLatestToast());
        activity.lastBackPressTime -= 3100;
        back("false");
        assertFalse(activity.isFinishing());
        back("false");
        assertTrue(activity.isFinishing());
        assertEquals(0, shadowOf(webView).getGoBackInvocations());

        launch(new Intent(RuntimeEnvironment.getApplication(), BaseMainActivity.class));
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
        assertEquals("window.onDeviceIdReceived(null)", shadowOf(webView).getLastEvaluatedJavascript());

        activity.getSharedPreferences("FlutterSharedPreferences", 0).edit().putString("flutter.device_id", "dev\"1").commit();
        bridge().getDeviceId();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("window.onDeviceIdReceived(\"dev\\\"1\")", shadowOf(webView).getLastEvaluatedJavascript());
    }

    @Test
    public void setAgentReachesTheDeviceChannel() {
        List<MethodCall> calls = new ArrayList<>();
        FlutterEngineCache.getInstance().get("my_engine_id").getDartExecutor()
                .setDartMethodHandler("cyvovo/device", (call, result) -> calls.add(call));
        bridge().setAgent("agent-7");
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("setAgentId", calls.get(0).method);
        assertEquals("agent-7", calls.get(0).argument("agentId"));
    }

    @Test
    public void agreeDialogsNegativeSendsStoredState() {
        bridge().pushAgree(true);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(activity.getString(R.string.permission_dialog_message_on), shadowOf(dialog).getMessage().toString());
        dialog.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("eastar_setAgree(false, false);", shadowOf(webView).getLastEvaluatedJavascript());

        bridge().marketingAgree(false);
        dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(activity.getString(R.string.location_dialog_message_off), shadowOf(dialog).getMessage().toString());
        webView.evaluateJavascript("other()", null);
        dialog.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("eastar_setAgree(false, false);", shadowOf(webView).getLastEvaluatedJavascript());
    }

    @Test
    public void pageLoadErrorIsRelayedForMainFrameButNotForLocalhost() {
        EastarWebViewClient client = (EastarWebViewClient) shadowOf(webView).getWebViewClient();
        client.onPageStarted(webView, "https://m.airline.example/a", null);
        client.cancelTimeout();
        client.onReceivedError(webView, -2, "no host", "http://127.0.0.1:8080/x");
        assertTrue(ShadowLog.getLogsForTag("cyvovo").stream().noneMatch(l -> l.msg.startsWith("onLoadError")));
        client.onReceivedError(webView, -2, "no host", "https://m.airline.example/b");
        assertTrue(ShadowLog.getLogsForTag("cyvovo").stream()
                .anyMatch(l -> l.msg.equals("onLoadError: https://m.airline.example/a (-2)")));
    }

    @Test
    public void windowsOpenedByPageArePopupPagesKeptOnRecreateAndClosedByBack() {
        PopupWindowView popup = activity.getPopupView();
        String[] urls = {"https://pay.example/", "https://pay.example/3ds"};
        for (String url : urls) {
            WebView.WebViewTransport transport = webView.new WebViewTransport();
            Message msg = Message.obtain(new Handler(Looper.getMainLooper()), 0, transport);
            assertTrue(shadowOf(webView).getWebChromeClient().onCreateWindow(webView, false, true, msg));
            assertSame(transport.getWebView(), popup.getChildAt(popup.getChildCount() - 1));
            shadowOf(transport.getWebView()).pushEntryToHistory(url);
        }

        controller.recreate();
        activity = controller.get();
        webView = activity.getWebView();
        popup = activity.getPopupView();
        assertEquals(2, popup.getChildCount());
        for (int i = 0; i < urls.length; i++) {
            assertEquals(urls[i], ((WebView) popup.getChildAt(i)).copyBackForwardList().getCurrentItem().getUrl());
        }

        back(null);
        assertEquals(1, popup.getChildCount());
        assertEquals(PopupWindowView.VISIBLE, popup.getVisibility());

        assertSame(ActivityResultType.NoResult.INSTANCE, ActivityResultType.factory.fromIntent(-1, new Intent()));
        assertTrue(ActivityResultType.factory.fromIntent(-1, new Intent().setData(android.net.Uri.parse("content://x")))
                instanceof ActivityResultType.UriResult);
    }
}

/*
 * Robolectric tests drive MainActivity through its consent dialogs, its page's JavaScript bridge,
 * back navigation and a pending link. setUp points "push_server_url" at a fresh MockWebServer, so
 * each dialog's positive button sends a request the test can read, and the JSON "code" it answers
 * decides the outcome. In these tests "000" is stored as agreement and "500" is not. confirm
 * queues that answer, clicks, reads the request body and waits for the resulting toast. lastScript
 * reads what the activity last told the page.
 */
package com.cyvovo.neweastarjet.component.activity;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.webkit.WebView;

import com.cyvovo.neweastarjet.base.WebAppInterface;
import com.cyvovo.neweastarjet.config.Environment;
import com.cyvovo.neweastarjet.util.AgreePreferences;
import com.cyvovo.neweastarjet.util.ViewUtils;

import java.util.Date;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import lib.push.core.common.util.PreferenceUtil;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * JUnit makes a new instance for each test method, so each test gets its own server and its
     * own request queue.
     */
    private final MockWebServer pushServer = new MockWebServer();

    @Before
    public void setUp() throws Exception {
        pushServer.start();
        // The base URL is stored where the push library looks it up; the requests confirm takes
        // arrive at this server because of it.
        PreferenceUtil.put(app, "push_server_url", pushServer.url("/").toString());
        // The pending URL is static on the companion, so it is cleared to keep a link set in one
        // test from opening a detail screen in the next.
        MainActivity.Companion.setPendingUrl(null);
    }

    @After
    public void tearDown() throws Exception {
        pushServer.shutdown();
    }

    /**
     * Polls up to 500 times with 10 ms sleeps, about 5 s, idling the main looper each round so
     * work posted from a network thread runs; on timeout it returns quietly and the caller's
     * assertion fails instead.
     */
    private static void awaitMain(BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 500 && !done.getAsBoolean(); i++) {
            Thread.sleep(10);
            shadowOf(getMainLooper()).idle();
        }
    }

    /** Clicks the dialog's positive button; the push server answers code, and the result comes back. */
    private String confirm(AlertDialog dialog, String code) throws Exception {
        // Only one response is queued, so each confirm call answers exactly the one request its
        // click sends.
        pushServer.enqueue(new MockResponse().setBody("{\"code\":\"" + code + "\"}"));
        // The toast count is taken before the click so the wait below ends on a new toast, not one
        // already shown.
        int shown = ShadowToast.shownToastCount();
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Idling runs the click handler, which starts the request that takeRequest waits for.
        shadowOf(getMainLooper()).idle();
        // takeRequest waits up to 5 s and returns null on timeout, which fails here with a
        // NullPointerException rather than a clear message.
        String body = pushServer.takeRequest(5, TimeUnit.SECONDS).getBody().readUtf8();
        // The toast is the sign that the server's answer was handled, so assertions after confirm
        // see the stored result.
        awaitMain(() -> ShadowToast.shownToastCount() > shown);
        return body;
    }

    private static String lastScript(MainActivity activity) {
        // The shadow keeps only the most recent script, so this is whatever the activity evaluated
        // last.
        return shadowOf(activity.getWebView()).getLastEvaluatedJavascript();
    }

    @Test
    public void firstLaunchLoadsHomeAndAsksPushThenMarketing() throws Exception {
        // The first-launch flag is not set here, so setup shows the push consent dialog after
        // loading the home page.
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertEquals(Environment.REAL.getUrl(), shadowOf(activity.getWebView()).getLastLoadedUrl());

        AlertDialog push = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("알림 수신 동의", shadowOf(push).getTitle().toString());
        // "000" accepts; the push dialog sends notiFlag Y with mktFlag still N.
        String body = confirm(push, "000");
        assertTrue(body, body.contains("\"notiFlag\":\"Y\"") && body.contains("\"mktFlag\":\"N\""));

        assertTrue(AgreePreferences.Companion.getInstance().isPushAgree());
        assertEquals("알림 수신에 동의하셨습니다.", ShadowToast.getTextOfLatestToast());
        // The page is told both flags in order, push then marketing: true, false after this
        // dialog.
        assertEquals("eastar_setAgree(true, false);", lastScript(activity));
        // The marketing dialog follows once the push answer is handled.
        assertEquals("마케팅 정보 수신 동의", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());
    }

    @Test
    public void pageToggleIsStoredOnlyWhenTheServerTakesIt() throws Exception {
        // Clearing first launch skips the consent dialogs, so the latest dialog below is the one
        // the page asks for.
        AgreePreferences.Companion.getInstance().setFirstLaunch(false);
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Calling the registered bridge object directly stands in for the page calling
        // marketingAgree from JavaScript.
        WebAppInterface page = (WebAppInterface) shadowOf(activity.getWebView()).getJavascriptInterface(WebAppInterface.NAME);

        page.marketingAgree(true, "id", "20240101", "20241231");
        shadowOf(getMainLooper()).idle();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("마케팅 정보 수신에 동의하시겠습니까?", shadowOf(dialog).getMessage().toString());
        // The server refuses with "500": nothing is stored and the page is sent the unchanged
        // false, false, although the request asked for mktFlag Y.
        String body = confirm(dialog, "500");
        assertTrue(body, body.contains("\"notiFlag\":\"N\"") && body.contains("\"mktFlag\":\"Y\""));
        assertFalse(AgreePreferences.Companion.getInstance().isMarketingAgree());
        assertEquals("eastar_setAgree(false, false);", lastScript(activity));

        page.marketingAgree(true, "id", "20240101", "20241231");
        shadowOf(getMainLooper()).idle();
        confirm(ShadowAlertDialog.getLatestAlertDialog(), "000");
        assertTrue(AgreePreferences.Companion.getInstance().isMarketingAgree());
        // On success the toast is prefixed with today's date as ViewUtils.formatDate writes it.
        assertEquals(ViewUtils.formatDate(new Date()) + " 마케팅 정보 수신에 동의하셨습니다.", ShadowToast.getTextOfLatestToast());
        assertEquals("eastar_setAgree(false, true);", lastScript(activity));
    }

    @Test
    public void backOnHomePageGoesToTheExitToast() {
        AgreePreferences.Companion.getInstance().setFirstLaunch(false);
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        WebView webView = activity.getWebView();
        shadowOf(webView).pushEntryToHistory("https://m.airline.example/newstar/list");
        // The home URL is pushed last, so it is the current entry while a list page sits behind it
        // and canGoBack is true.
        shadowOf(webView).pushEntryToHistory(Environment.REAL.getUrl());
        assertTrue(webView.canGoBack());

        // Back does not go back directly; it asks the page with eastar_cangoback() and waits for
        // its answer.
        activity.onBackPressed();
        assertEquals("eastar_cangoback()", lastScript(activity));
        // The page answers "false"; on the home page this leads to the exit toast, not to WebView
        // history.
        shadowOf(webView).getLastEvaluatedJavascriptCallback().onReceiveValue("false");
        shadowOf(getMainLooper()).idle();
        assertEquals("'뒤로' 버튼을 한 번 더 누르면 종료됩니다.", ShadowToast.getTextOfLatestToast());
        assertEquals(0, shadowOf(webView).getGoBackInvocations());
        // A first press only warns; the activity keeps running.
        assertFalse(activity.isFinishing());
    }

    @Test
    public void pendingUrlOpensADetailScreenOnResume() {
        AgreePreferences.Companion.getInstance().setFirstLaunch(false);
        // Set before the main screen starts, so its resume finds the link and starts a detail
        // screen.
        MainActivity.Companion.setPendingUrl("https://m.airline.example/notice/1");
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        Intent detail = shadowOf(main).getNextStartedActivity();
        assertTrue(detail.getBooleanExtra(MainActivity.Extra.detail.name(), false));

        // The detail screen, built from that intent, loads the link itself and starts nothing
        // further; back with a "false" answer finishes it.
        MainActivity screen = Robolectric.buildActivity(MainActivity.class, detail).setup().get();
        assertEquals("https://m.airline.example/notice/1", shadowOf(screen.getWebView()).getLastLoadedUrl());
        assertNull(shadowOf(screen).getNextStartedActivity());
        screen.onBackPressed();
        shadowOf(screen.getWebView()).getLastEvaluatedJavascriptCallback().onReceiveValue("false");
        assertTrue(screen.isFinishing());
    }
}

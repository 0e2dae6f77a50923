/*
 * Robolectric tests for the intro screen's version check, served by a MockWebServer whose URL is
 * set in "cyvovo.version.url". Each test queues one JSON or error answer before building the
 * activity. Because the AsyncTask runs inline, the answer is handled inside setup. The tests cover
 * four outcomes. A current version opens MainActivity 1000 ms after creation. "isFinish" "Y" shows
 * an exit-only dialog. A newer version shows an update dialog whose buttons follow "isUpdate". An
 * HTTP 500 shows a network error dialog.
 */
package com.cyvovo.neweastarjet.component.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;

import java.time.Duration;

import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;

@RunWith(RobolectricTestRunner.class)
// Instrumented so that the intro's clock is the scheduler's clock.
@Config(instrumentedPackages = "com.cyvovo.neweastarjet.component.activity")
public class IntroActivityTest {
    private final MockWebServer server = new MockWebServer();

    @Before
    public void setUp() throws Exception {
        server.start();
        System.setProperty("cyvovo.version.url", server.url("/notice/maintenance_notice_And.html").toString());
        // The version check runs as soon as it is started, so each answer is in before onCreate returns.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
    }

    @After
    public void tearDown() throws Exception {
        System.clearProperty("cyvovo.version.url");
        server.shutdown();
    }

    private IntroActivity start(String body) {
        server.enqueue(new MockResponse().setBody(body));
        // setup() drives create, start and resume, so the check and any dialog happen before this
        // returns.
        return Robolectric.buildActivity(IntroActivity.class).setup().get();
    }

    /**
     * Advances looper time by millis, then returns the next activity start, or null.
     */
    private Intent idleAndGetStarted(IntroActivity activity, long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
        return shadowOf(activity).getNextStartedActivity();
    }

    @Test
    public void currentVersionOpensMainScreenAfterOneSecond() throws Exception {
        // Taken before creation so the delay is measured from creation, not from when setup
        // returns.
        long created = SystemClock.uptimeMillis();
        IntroActivity activity = start("{\"result\":\"0000\",\"isFinish\":\"N\",\"newVersionInfo\":\"1.0.0\",\"isUpdate\":\"N\"}");
        assertEquals("/notice/maintenance_notice_And.html", server.takeRequest().getPath());
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
        // Idles to 999 ms after creation; for example, if setup used 0 ms of clock time, that is
        // 999 ms, and nothing may have started.
        assertNull(idleAndGetStarted(activity, created + 999 - SystemClock.uptimeMillis()));
        // One more millisecond reaches 1000 ms, and MainActivity opens.
        Intent main = idleAndGetStarted(activity, 1);
        assertEquals(MainActivity.class.getName(), main.getComponent().getClassName());
        assertTrue(activity.isFinishing());
    }

    @Test
    public void finishAnswerShowsExitOnlyDialog() {
        // The message is URL-encoded, with "+" standing for a space. The dialog shows the decoded
        // text, and "isFinish" "Y" wins over the newer version.
        start("{\"isFinish\":\"Y\",\"message\":\"%EC%A0%90%EA%B2%80+%EC%A4%91\",\"newVersionInfo\":\"9.0.0\"}");
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(dialog.isShowing());
        assertEquals("점검 중", shadowOf(dialog).getMessage().toString());
        assertEquals("종료", dialog.getButton(DialogInterface.BUTTON_POSITIVE).getText().toString());
        // The exit-only dialog hides its negative button.
        assertEquals(android.view.View.GONE, dialog.getButton(DialogInterface.BUTTON_NEGATIVE).getVisibility());
    }

    @Test
    public void updateDialogExitsOrContinuesAsIsUpdateSays() {
        // A newer version with "isUpdate" "Y" offers "업데이트" and "종료" only.
        start("{\"isFinish\":\"N\",\"newVersionInfo\":\"1.0.1\",\"isUpdate\":\"Y\"}");
        AlertDialog forced = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("업데이트", forced.getButton(DialogInterface.BUTTON_POSITIVE).getText().toString());
        assertEquals("종료", forced.getButton(DialogInterface.BUTTON_NEGATIVE).getText().toString());

        // A second activity, answered with "isUpdate" "N", gets its own dialog whose negative
        // button reads "다음에".
        IntroActivity activity = start("{\"isFinish\":\"N\",\"newVersionInfo\":\"1.1\",\"isUpdate\":\"N\"}");
        AlertDialog optional = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(optional != forced && optional.isShowing());
        assertEquals("다음에", optional.getButton(DialogInterface.BUTTON_NEGATIVE).getText().toString());
        // Choosing "다음에" continues to MainActivity after 1000 ms.
        optional.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        Intent main = idleAndGetStarted(activity, 1000);
        assertEquals(MainActivity.class.getName(), main.getComponent().getClassName());
    }

    @Test
    public void networkErrorShowsErrorDialog() {
        // An HTTP 500 instead of JSON leads to the "네트워크 오류" dialog with a single "확인" button.
        server.enqueue(new MockResponse().setResponseCode(500));
        Robolectric.buildActivity(IntroActivity.class).setup();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(dialog.isShowing());
        assertEquals("네트워크 오류", shadowOf(dialog).getTitle().toString());
        assertEquals("확인", dialog.getButton(DialogInterface.BUTTON_POSITIVE).getText().toString());
    }
}

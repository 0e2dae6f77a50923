/*
 * Robolectric tests of the ad web view screen. It loads the URL passed in the extra.url extra with
 * JavaScript enabled, and closes on back when the page has no history. With no URL given, it loads
 * about:blank.
 */
package com.cyvovo.cyvovo.ad;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.webkit.WebView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class AdWebViewActivityTest {

    private ActivityController<AdWebViewActivity> start(Intent intent) {
        // setup runs the activity through create, start and resume, so the page load has already
        // happened when the tests read the web view.
        return Robolectric.buildActivity(AdWebViewActivity.class, intent).setup();
    }

    @Test
    public void loadsTheGivenUrlAndBackWithoutHistoryCloses() {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), AdWebViewActivity.class)
                .putExtra("extra.url", "https://ads.example/landing");
        AdWebViewActivity activity = start(intent).get();

        WebView webView = activity.webView;
        assertEquals("https://ads.example/landing", shadowOf(webView).getLastLoadedUrl());
        assertTrue(webView.getSettings().getJavaScriptEnabled());

        // Nothing was navigated inside the web view, so back has no page history to walk and ends
        // the screen.
        activity.getOnBackPressedDispatcher().onBackPressed();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void withoutUrlLoadsBlankPage() {
        AdWebViewActivity activity = start(new Intent(RuntimeEnvironment.getApplication(), AdWebViewActivity.class)).get();
        assertEquals("about:blank", shadowOf(activity.webView).getLastLoadedUrl());
    }
}

/*
 * Robolectric tests of the ad config loader and the ad screen, both served by a MockWebServer. The
 * loader is pointed at the server through the cyvovo.ad.url system property, which is cleared
 * after each test. The screen test instead hands the loader a cached config whose image URL is on
 * the server.
 */
package com.cyvovo.cyvovo.ad;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Looper;

import java.io.ByteArrayOutputStream;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.TimeUnit;

import kotlin.Unit;

import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;

import okio.Buffer;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AdConfigTest {
    @Rule public MockWebServer server = new MockWebServer();

    @After
    public void stop() {
        // Cleared so the override does not carry into other tests.
        System.clearProperty("cyvovo.ad.url");
    }

    AdConfigLoader.AdConfig fetch() throws InterruptedException {
        // fetchConfig answers through a callback, so a one-slot queue waits up to 10 seconds for
        // the result. A null config is queued as the string null because ArrayBlockingQueue
        // rejects null elements.
        BlockingQueue<Object> got = new ArrayBlockingQueue<>(1);
        AdConfigLoader.INSTANCE.fetchConfig(config -> {
            got.add(config == null ? "null" : config);
            return Unit.INSTANCE;
        });
        Object config = got.poll(10, TimeUnit.SECONDS);
        assertNotNull("no answer", config);
        return config instanceof AdConfigLoader.AdConfig ? (AdConfigLoader.AdConfig) config : null;
    }

    @Test
    public void configIsParsedAndCachedAndKeptOnFailure() throws Exception {
        System.setProperty("cyvovo.ad.url", server.url("/ad/ad.json").toString());
        // Three answers, in order: a valid config with a blank imageUrl, a server error, and a
        // body that is not JSON.
        server.enqueue(new MockResponse().setBody("{\"enabled\":true,\"imageUrl\":\" \",\"clickUrl\":\"https://ads.example/c\"}"));
        server.enqueue(new MockResponse().setResponseCode(500));
        server.enqueue(new MockResponse().setBody("not json"));

        // The blank imageUrl is expected to come back as null.
        AdConfigLoader.AdConfig expected = new AdConfigLoader.AdConfig(true, null, "https://ads.example/c");
        assertEquals(expected, fetch());
        assertEquals(expected, AdConfigLoader.INSTANCE.getCurrentConfig());
        assertEquals("no-cache", server.takeRequest().getHeader("Pragma"));

        // After the 500 and after the unparsable body, both the callback and getCurrentConfig
        // still give the first config.
        assertEquals(expected, fetch());
        assertEquals(expected, AdConfigLoader.INSTANCE.getCurrentConfig());
        assertEquals(expected, fetch());
        assertEquals(expected, AdConfigLoader.INSTANCE.getCurrentConfig());
    }

    @Test
    public void adScreenShowsImageOpensClickUrlAndExits() throws Exception {
        // A real 4x4 PNG is served so the screen has an image it can decode.
        Bitmap bitmap = Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888);
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        bitmap.compress(Bitmap.CompressFormat.PNG, 100, png);
        server.enqueue(new MockResponse().setBody(new Buffer().write(png.toByteArray())));
        AdConfigLoader.setCachedConfig(new AdConfigLoader.AdConfig(true, server.url("/ad.png").toString(), "https://ads.example/c"));

        AdViewActivity activity = Robolectric.buildActivity(AdViewActivity.class).setup().get();
        // The image arrives asynchronously, so the test polls up to 100 times, 50 ms apart (about
        // 5 s), idling the main looper each time.
        for (int i = 0; i < 100 && activity.imageView.getDrawable() == null; i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertNotNull(activity.imageView.getDrawable());

        activity.imageView.performClick();
        // Tapping the image opens AdWebViewActivity with the config's clickUrl in extra.url.
        Intent next = shadowOf(activity).getNextStartedActivity();
        assertEquals(AdWebViewActivity.class.getName(), next.getComponent().getClassName());
        assertEquals("https://ads.example/c", next.getStringExtra("extra.url"));

        activity.getOnBackPressedDispatcher().onBackPressed();
        assertTrue(activity.isFinishing());
        // The finishing flag is reset so the exit button's own effect can be checked separately
        // from the back press.
        shadowOf(activity).resetIsFinishing();
        activity.findViewById(com.cyvovo.cyvovo.R.id.adExit).performClick();
        assertTrue(activity.isFinishing());
    }
}

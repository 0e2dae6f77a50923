/*
 * Keeps the latest ad config in a shared volatile field and refreshes it over HTTP. fetchConfig
 * builds a cache-busting request and enqueues it on the shared OkHttp client. AdConfigCallback
 * then passes the body to parseJson; it stores a parsed config with setCachedConfig and reports
 * it, or reports the current cached value when the call, the status or the parse fails. The cached
 * value stays null until a first fetch parses, so callers of the getters and onDone must accept
 * null.
 */
package com.cyvovo.cyvovo.ad;

import java.util.concurrent.TimeUnit;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.Intrinsics;
import kotlin.text.StringsKt;

import okhttp3.CacheControl;
import okhttp3.HttpUrl;
import okhttp3.OkHttpClient;
import okhttp3.Request;

import org.json.JSONObject;

public final class AdConfigLoader {
    /**
     * Written by the response callback on an OkHttp worker thread and read from other threads, so
     * volatile makes each write visible without locking.
     */
    public static volatile AdConfig cachedConfig;

    public static final AdConfigLoader INSTANCE = new AdConfigLoader();
    /**
     * One client serves all fetches, with no HTTP cache and five-second connect and read timeouts,
     * so a stalled server fails quickly.
     */
    public static final OkHttpClient httpClient = new OkHttpClient.Builder()
            .retryOnConnectionFailure(true)
            .connectTimeout(5L, TimeUnit.SECONDS)
            .readTimeout(5L, TimeUnit.SECONDS)
            .cache(null)
            .build();

    public static final AdConfig getCachedConfig() {
        return cachedConfig;
    }

    /**
     * Static bridge that lets the callback reach the instance parser.
     */
    public static final AdConfig parseAdConfig(AdConfigLoader loader, String json) {
        return loader.parseJson(json);
    }

    public static final void setCachedConfig(AdConfig config) {
        cachedConfig = config;
    }

    /**
     * Returns the same field as getCachedConfig, so it may also be null.
     */
    public final AdConfig getCurrentConfig() {
        return cachedConfig;
    }

    public static final class AdConfig {
        public final String clickUrl;
        public final boolean enabled;
        public final String imageUrl;

        public AdConfig(boolean enabled, String imageUrl, String clickUrl) {
            this.enabled = enabled;
            this.imageUrl = imageUrl;
            this.clickUrl = clickUrl;
        }

        public final String getClickUrl() {
            return clickUrl;
        }

        public final boolean isEnabled() {
            return enabled;
        }

        public final String getImageUrl() {
            return imageUrl;
        }

        @Override
        public boolean equals(Object obj) {
            if (this == obj) {
                return true;
            }
            if (!(obj instanceof AdConfig)) {
                return false;
            }
            AdConfig adConfig = (AdConfig) obj;
            if (enabled != adConfig.enabled) {
                return false;
            }
            if (!Intrinsics.areEqual(imageUrl, adConfig.imageUrl)) {
                return false;
            }
            if (!Intrinsics.areEqual(clickUrl, adConfig.clickUrl)) {
                return false;
            }
            return true;
        }

        @Override
        public int hashCode() {
            // Uses the usual multiplier of 31, and a null URL contributes 0, which matches the
            // null-safe comparison in equals.
            int hashCode = ((Boolean.hashCode(enabled) * 31) + (imageUrl == null ? 0 : imageUrl.hashCode())) * 31;
            String url = clickUrl;
            return hashCode + (url != null ? url.hashCode() : 0);
        }

        @Override
        public String toString() {
            return "AdConfig(enabled=" + enabled + ", imageUrl=" + imageUrl + ", clickUrl=" + clickUrl + ")";
        }
    }

    /**
     * Any parse failure, such as an empty body or a top-level JSON array, yields null instead of
     * an exception, and the callback treats null as keeping the cache.
     */
    public final AdConfig parseJson(String json) {
        try {
            JSONObject jsonObject = new JSONObject(json);
            // A missing flag means disabled.
            boolean enabled = jsonObject.optBoolean("enabled", false);
            String imageUrl = jsonObject.optString("imageUrl", null);
            // A blank image URL counts as no image
            if (imageUrl != null && StringsKt.isBlank(imageUrl)) {
                imageUrl = null;
            }
            // Unlike imageUrl, a blank clickUrl is kept as it is.
            String clickUrl = jsonObject.optString("clickUrl", null);
            return new AdConfig(enabled, imageUrl, clickUrl);
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Returns at once, and onDone runs later on an OkHttp dispatcher thread, not on the caller's
     * thread.
     */
    public final void fetchConfig(Function1 onDone) {
        Intrinsics.checkNotNullParameter(onDone, "onDone");
        // Timestamp query parameter keeps caches from serving a stale file
        // The system property cyvovo.ad.url points the config elsewhere (a local server in runs and tests).
        HttpUrl url = HttpUrl.get(System.getProperty("cyvovo.ad.url", "https://cdn.example/ad/ad.json"))
                .newBuilder()
                .addQueryParameter("_", String.valueOf(System.currentTimeMillis()))
                .build();

        Request request = new Request.Builder()
                .url(url)
                .cacheControl(new CacheControl.Builder().noCache().noStore().build())
                .header("Pragma", "no-cache")
                .header("Accept", "application/json")
                .build();

        httpClient.newCall(request).enqueue(new AdConfigCallback(onDone));
    }

    /**
     * Default-argument entry point: when bit 1 of mask is set, the given onDone is replaced by a
     * callback that ignores the config, and marker is not read.
     */
    public static void fetchConfig$default(AdConfigLoader loader, Function1 onDone, int mask, Object marker) {
        if ((mask & 1) != 0) {
            onDone = new Function1() {
                @Override
                public final Object invoke(Object value) {
                    return AdConfigLoader.defaultCallback((AdConfigLoader.AdConfig) value);
                }
            };
        }
        loader.fetchConfig(onDone);
    }

    public static final Unit defaultCallback(AdConfig config) {
        return Unit.INSTANCE;
    }
}

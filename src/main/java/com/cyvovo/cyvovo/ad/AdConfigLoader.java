package com.cyvovo.cyvovo.ad;

import N3.p_2;

import Z3.l_2;

import i4.s_2;

import java.util.concurrent.TimeUnit;

import org.json.JSONObject;

import t4.d_2;
import t4.u_2;
import t4.x_2;
import t4.z_2;

public final class AdConfigLoader {
    /**
     * Volatile so a value written by the response callback is seen by readers on any thread. Null
     * until the first successful fetch.
     */
    public static volatile AdConfig cachedConfig;

    public static final AdConfigLoader INSTANCE = new AdConfigLoader();
    public static final x_2 httpClient = new x_2.a_2()
            .I(true)
            .c(5L, TimeUnit.SECONDS)
            .H(5L, TimeUnit.SECONDS)
            .b(null)
            .a();

    public static final AdConfig getCachedConfig() {
        return cachedConfig;
    }

    /**
     * Static entry point used by AdConfigCallback to reach parseJson.
     */
    public static final AdConfig parseAdConfig(AdConfigLoader loader, String json) {
        return loader.parseJson(json);
    }

    public static final void setCachedConfig(AdConfig config) {
        cachedConfig = config;
    }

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
            if (!a4.l_2.a(imageUrl, adConfig.imageUrl)) {
                return false;
            }
            if (!a4.l_2.a(clickUrl, adConfig.clickUrl)) {
                return false;
            }
            return true;
        }

        @Override
        public int hashCode() {
            // Consistent with equals: null URLs hash as 0.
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
     * Returns null for any failure, including an empty string. A missing "enabled" is false.
     * clickUrl is kept as given, even blank.
     */
    public final AdConfig parseJson(String json) {
        try {
            JSONObject jsonObject = new JSONObject(json);
            boolean optBoolean = jsonObject.optBoolean("enabled", false);
            String imageUrl = jsonObject.optString("imageUrl", null);
            // A blank image URL counts as no image
            if (imageUrl != null && s_2.U(imageUrl)) {
                imageUrl = null;
            }
            String clickUrl = jsonObject.optString("clickUrl", null);
            return new AdConfig(optBoolean, imageUrl, clickUrl);
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * onDone is invoked from AdConfigCallback once the call completes. It receives the freshly
     * parsed config, or the cached one if the request fails.
     */
    public final void fetchConfig(l_2 onDone) {
        a4.l_2.e(onDone, "onDone");
        // Timestamp query parameter keeps caches from serving a stale file
        u_2 url = u_2.k
                .d("https://cdn.example/ad/ad.json")
                .j()
                .a("_", String.valueOf(System.currentTimeMillis()))
                .b();

        z_2 request = new z_2.a_2()
                .j(url)
                .c(new d_2.a_2().d().e().a())
                .d("Pragma", "no-cache")
                .d("Accept", "application/json")
                .b();

        httpClient.w(request).f(new AdConfigCallback(onDone));
    }

    /**
     * Default-argument bridge: when bit 0 of mask is set, onDone was omitted and is replaced by a
     * callback that ignores the config.
     */
    public static void fetchConfig$default(AdConfigLoader loader, l_2 onDone, int mask, Object marker) {
        if ((mask & 1) != 0) {
            onDone = new l_2() {
                @Override
                public final Object k(Object value) {
                    return AdConfigLoader.defaultCallback((AdConfigLoader.AdConfig) value);
                }
            };
        }
        loader.fetchConfig(onDone);
    }

    public static final p_2 defaultCallback(AdConfig config) {
        return p_2.a;
    }
}

package com.cyvovo.cyvovo.ad;

import Z3.l_2;

import java.io.IOException;

import t4.B_2;
import t4.C_2;
import t4.e_2;
import t4.f_2;

/**
 * A successful response replaces the cache. Failed or unsuccessful calls report the cached config
 * unchanged.
 */
public final class AdConfigCallback implements f_2 {
    public final l_2 onDone;

    public AdConfigCallback(l_2 onDone) {
        this.onDone = onDone;
    }

    @Override
    public void b(e_2 call, B_2 response) {
        a4.l_2.e(call, "call");
        a4.l_2.e(response, "response");
        l_2 callback = onDone;
        try {
            if (!response.w()) {
                // Unsuccessful response: fall back to the last known config
                callback.k(AdConfigLoader.getCachedConfig());
            } else {
                C_2 body = response.a();
                String text = body != null ? body.h() : null;
                // A missing body becomes an empty string, which parses to null.
                String json = text == null ? "" : text;
                AdConfigLoader.AdConfig config = AdConfigLoader.parseAdConfig(AdConfigLoader.INSTANCE, json);
                // A body that fails to parse stores null, clearing any earlier cached config.
                AdConfigLoader.setCachedConfig(config);
                callback.k(config);
            }
        } catch (Throwable e) {
            // Close the response with the failure attached, then rethrow it
            try {
                throw e;
            } finally {
                X3.a_2.a(response, e);
            }
        }
        // Reached only when no exception escaped. The same close call runs with no failure.
        X3.a_2.a(response, null);
    }

    @Override
    public void a(e_2 call, IOException e) {
        a4.l_2.e(call, "call");
        a4.l_2.e(e, "e");
        // A network failure leaves the cache untouched, so onDone gets the last known config or
        // null.
        onDone.k(AdConfigLoader.getCachedConfig());
    }
}

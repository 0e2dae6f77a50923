package com.cyvovo.cyvovo.ad;

import java.io.IOException;

import kotlin.io.CloseableKt;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.Intrinsics;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Response;
import okhttp3.ResponseBody;

/**
 * A successful response that parses replaces the cache. Failed or unsuccessful calls, and bodies
 * that do not parse, report the cached config unchanged.
 */
public final class AdConfigCallback implements Callback {
    public final Function1 onDone;

    public AdConfigCallback(Function1 onDone) {
        this.onDone = onDone;
    }

    @Override
    public void onResponse(Call call, Response response) throws IOException {
        Intrinsics.checkNotNullParameter(call, "call");
        Intrinsics.checkNotNullParameter(response, "response");
        Function1 callback = onDone;
        try {
            if (!response.isSuccessful()) {
                // Unsuccessful response: fall back to the last known config
                callback.invoke(AdConfigLoader.getCachedConfig());
            } else {
                ResponseBody body = response.body();
                String text = body != null ? body.string() : null;
                // A missing body becomes an empty string, which parses to null.
                String json = text == null ? "" : text;
                AdConfigLoader.AdConfig config = AdConfigLoader.parseAdConfig(AdConfigLoader.INSTANCE, json);
                // A body that fails to parse keeps the last known config.
                if (config == null) {
                    callback.invoke(AdConfigLoader.getCachedConfig());
                } else {
                    AdConfigLoader.setCachedConfig(config);
                    callback.invoke(config);
                }
            }
        } catch (Throwable e) {
            // Close the response with the failure attached, then rethrow it
            try {
                throw e;
            } finally {
                CloseableKt.closeFinally(response, e);
            }
        }
        // Reached only when no exception escaped. The same close call runs with no failure.
        CloseableKt.closeFinally(response, null);
    }

    @Override
    public void onFailure(Call call, IOException e) {
        Intrinsics.checkNotNullParameter(call, "call");
        Intrinsics.checkNotNullParameter(e, "e");
        // A network failure leaves the cache untouched, so onDone gets the last known config or
        // null.
        onDone.invoke(AdConfigLoader.getCachedConfig());
    }
}

package com.cyvovo.neweastarjet.util;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;

import lib.push.core.api.SetConfigRequest;

/**
 * Sends the push and marketing agreements to the push server, each with the other one as stored,
 * and calls back on the main thread with whether the server took them.
 */
public final class PushManager {

    private final Context context;
    private final Handler mainHandler = new Handler(Looper.getMainLooper());

    public PushManager(Context context) {
        this.context = context;
    }

    public final void requestPushAgree(boolean agree, Function1<Boolean, Unit> callback) {
        request(agree, AgreePreferences.Companion.getInstance().isMarketingAgree(), callback);
    }

    public final void requestMarketingAgree(boolean agree, Function1<Boolean, Unit> callback) {
        request(AgreePreferences.Companion.getInstance().isPushAgree(), agree, callback);
    }

    private void request(boolean pushAgree, boolean marketingAgree, Function1<Boolean, Unit> callback) {
        new SetConfigRequest(context).request(pushAgree ? "Y" : "N", marketingAgree ? "Y" : "N",
                (code, json) -> mainHandler.post(() -> callback.invoke("000".equals(code))));
    }
}

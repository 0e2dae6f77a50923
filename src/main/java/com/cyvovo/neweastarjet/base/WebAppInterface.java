package com.cyvovo.neweastarjet.base;

import android.os.Handler;
import android.os.Looper;
import android.webkit.JavascriptInterface;

import common.AppLog;

/**
 * The older page's bridge: its consent toggles go to the listener on the main thread (the page
 * calls in on a bridge thread).
 */
public final class WebAppInterface {

    /** Name under which the page reaches this bridge. */
    public static final String NAME = "cyvovo";

    public interface Listener {
        void onPushAgreeChanged(boolean pushAgree, String id, String start, String end);

        void onMarketingAgreeChanged(boolean marketingAgree, String id, String start, String end);
    }

    private final Listener listener;
    private final Handler mainHandler = new Handler(Looper.getMainLooper());

    public WebAppInterface(Listener listener) {
        this.listener = listener;
    }

    @JavascriptInterface
    public final void pushAgree(boolean agree, String id, String start, String end) {
        AppLog.log$default(AppLog.INSTANCE, "PushAgree Function Call", null, 2, null);
        mainHandler.post(() -> listener.onPushAgreeChanged(agree, id, start, end));
    }

    @JavascriptInterface
    public final void marketingAgree(boolean agree, String id, String start, String end) {
        AppLog.log$default(AppLog.INSTANCE, "MarketingAgree Function Call", null, 2, null);
        mainHandler.post(() -> listener.onMarketingAgreeChanged(agree, id, start, end));
    }
}

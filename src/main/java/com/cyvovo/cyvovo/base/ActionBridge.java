package com.cyvovo.cyvovo.base;

import android.os.Handler;
import android.os.Looper;
import android.webkit.JavascriptInterface;

import kotlin.Unit;
import kotlin.jvm.functions.Function3;

/**
 * Hands actions to a (type, value, raw) handler on the main thread: from the page, which calls
 * action(type, value), and from AppUtil.callScript, which passes a script's raw result.
 */
public final class ActionBridge {

    public enum ActionType {
        GO_BACK, CAN_GO_BACK
    }

    private final Function3<ActionType, String, String, Unit> handler;
    private final Handler mainHandler = new Handler(Looper.getMainLooper());

    public ActionBridge(Function3<ActionType, String, String, Unit> handler) {
        this.handler = handler;
    }

    @JavascriptInterface
    public void action(String type, String value) {
        dispatch(ActionType.valueOf(type), value, null);
    }

    public void dispatch(ActionType type, String value, String raw) {
        mainHandler.post(() -> handler.invoke(type, value, raw));
    }
}

/*
 * Exposes methods that a web page in a WebView can call through the JavaScript bridge. Most of
 * them log through AppLog and then forward to the WebAppListener given to the constructor; they do
 * nothing further when that listener is null. The query methods skip the listener and return
 * consent flags, the app version or a constant true straight to the page. Methods marked
 * @JavascriptInterface run on a WebView background thread rather than the main thread. Listener
 * code that touches views therefore has to switch threads first.
 */
package com.cyvovo.cyvovo.base;

import boardingpass.JsBridge;

import common.AppLog;
import consent.ConsentManager;

import android.content.Context;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

public final class WebAppInterface implements JsBridge {

    @Override
    public String getName() {
        // Fixed name that this bridge reports through JsBridge.getName.
        return "cyvovo";
    }

    public final Context context;
    public final WebView webView;
    /**
     * The constructor does not check it for null, so every forwarding method tests it before each
     * use.
     */
    public final WebAppListener listener;

    public interface WebAppListener {
        void onBoardingPass(@NonNull String jsonString);
        void onAgentInfo(@Nullable String deviceId, @Nullable String fcmToken, @NonNull String agentId);
        void onAppSetting();
        void onPermissionCheck();

        void onPermissionDialog(boolean agree, @NonNull String id, @NonNull String start, @NonNull String end);

        void onLocationDialog(boolean agree, @NonNull String id, @NonNull String start, @NonNull String end);

        void onRequestDeviceId();
    }
    /**
     * Instantiate the interface and set the context
     * @param context context
     * @param webView web view
     */
    public WebAppInterface(WebAppListener listener, @NonNull Context context, @NonNull WebView webView) {
        this.listener = listener;
        this.context = context;
        this.webView = webView;

    }

    @JavascriptInterface
    public final void test() {
        AppLog.log$default(AppLog.INSTANCE, "Test Function Call", null, 2, null);
    }

    /**
     * id, start and end are passed on in that order.
     */
    @JavascriptInterface
    public final void marketingAgree(boolean agree, @NonNull String id, String start, String end) {
        // The details are passed through as the page sent them; start and end carry no non-null
        // annotation here.
        AppLog.log$default(AppLog.INSTANCE, "MarketingAgree Function Call", null, 2, null);

        if (listener != null) {
            // Marketing consent is reported through onLocationDialog, not onPermissionDialog.
            listener.onLocationDialog(agree, id, start, end);
        }
    }
    @JavascriptInterface
    public final void marketingAgree(boolean agree) {
        AppLog.log$default(AppLog.INSTANCE, "MarketingAgree Function Call", null, 2, null);

        if (listener != null) {
            // When the page sends no details, the callback gets empty strings for id, start and
            // end.
            listener.onLocationDialog(agree, "", "", "");
        }
    }

    @JavascriptInterface
    public final void pushAgree(boolean agree, @NonNull String id, String start, String end) {
        AppLog.log$default(AppLog.INSTANCE, "PushAgree Function Call", null, 2, null);

        if (listener != null) {
            // Push consent is reported through onPermissionDialog with the values supplied by the
            // page.
            listener.onPermissionDialog(agree, id, start, end);
        }
    }

    /**
     * Same as marketingAgree(boolean): empty strings go in for id, start and end.
     */
    @JavascriptInterface
    public final void pushAgree(boolean agree) {
        AppLog.log$default(AppLog.INSTANCE, "PushAgree Function Call", null, 2, null);

        if (listener != null) {
            listener.onPermissionDialog(agree, "", "", "");
        }
    }

    @JavascriptInterface
    public final void getDeviceId() {
        AppLog.log$default(AppLog.INSTANCE, "getDeviceId Function Call", null, 2, null);
        if (listener != null) {
            // Returns nothing to the page, so any device ID has to reach the page through the
            // listener.
            listener.onRequestDeviceId();
        }
    }

    @JavascriptInterface
    public final boolean isPushAgree() {
        // Answers synchronously on the bridge thread with ConsentManager's notification-consent
        // flag.
        return ConsentManager.Companion.getInstance().isNotificationAgreed();
    }

    @JavascriptInterface
    public final boolean isMarketingAgree() {
        // The page's marketing-consent question is answered with ConsentManager's location-consent
        // flag.
        return ConsentManager.Companion.getInstance().isLocationAgreed();
    }

    @JavascriptInterface
    public final String appVersionName() {
        // Returns the version string that the CyvoVo companion exposes.
        return CyvoVo.Companion.getVersion();
    }

    /**
     * Passes the boarding pass JSON from the web page to the listener
     * @param jsonString boarding pass JSON
     */
    @JavascriptInterface
    public final void setBoardingPass(@NonNull String jsonString) {
        // The full JSON payload is written to the log before it is forwarded.
        AppLog.log$default(AppLog.INSTANCE, "setBoardingPass Function Call: " + jsonString, null, 2, null);

        if (listener != null) {
            listener.onBoardingPass(jsonString);
        }
    }

    /**
     * deviceId and fcmToken are always sent as empty strings.
     */
    @JavascriptInterface
    public final void setAgent(@NonNull String agentId) {
        AppLog.log$default(AppLog.INSTANCE, "setAgent Function Call: " + agentId, null, 2, null);

        if (listener != null) {
            listener.onAgentInfo("", "", agentId);
        }
    }

    @JavascriptInterface
    public final void appSetting() {
        AppLog.log$default(AppLog.INSTANCE, "appSetting Function Call", null, 2, null);

        if (listener != null) {
            listener.onAppSetting();
        }
    }

    @JavascriptInterface
    public final void permissionCheck() {
        AppLog.log$default(AppLog.INSTANCE, "appSetting Function Call", null, 2, null);

        if (listener != null) {
            listener.onPermissionCheck();
        }
    }

    @JavascriptInterface
    public final boolean isMobileApp() {
        // Always true, so the page can tell that it is running inside the app's bridge.
        return true;
    }
}

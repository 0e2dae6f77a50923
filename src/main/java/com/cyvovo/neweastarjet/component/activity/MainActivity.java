/*
 * MainActivity hosts the app's main WebView screen. It loads either the environment's home URL or
 * a detail URL passed in its intent, and it registers an action bridge and an agreement listener
 * with the page. Back presses go first to a visible popup. Otherwise the page is asked through
 * eastar_cangoback(), and the answer ends in handleBack, which picks page-handled back, history
 * back, finishing a detail screen, or a double-press exit. Consent dialogs for push and marketing
 * call PushManager, and the result handlers store the choice, show a toast, send the stored state
 * to the page with eastar_setAgree and hide the indicator. A static pendingUrl set through
 * Companion is picked up in onResume to open a detail instance.
 */
package com.cyvovo.neweastarjet.component.activity;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.webkit.ValueCallback;
import android.webkit.WebView;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.cyvovo.cyvovo.R.id;
import com.cyvovo.cyvovo.R.layout;
import com.cyvovo.cyvovo.R.string;
import com.cyvovo.cyvovo.base.ActionBridge;
import com.cyvovo.cyvovo.base.ActionBridge.ActionType;
import com.cyvovo.neweastarjet.AppConfig;
import com.cyvovo.neweastarjet.base.BaseWebActivity;
import com.cyvovo.neweastarjet.base.WebAppInterface;
import com.cyvovo.neweastarjet.config.Environment;
import com.cyvovo.neweastarjet.dialog.IndicatorDialog;
import com.cyvovo.neweastarjet.util.AgreePreferences;
import com.cyvovo.neweastarjet.util.PushManager;
import com.cyvovo.neweastarjet.util.ToastUtils;
import com.cyvovo.neweastarjet.util.ViewUtils;
import com.cyvovo.neweastarjet.view.PopupWindowView;

import java.util.Date;
import java.util.Objects;

import kotlin.Lazy;
import kotlin.LazyKt;
import kotlin.Unit;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.functions.Function3;
import kotlin.jvm.internal.Lambda;

import common.AppLog;
import util.AppUtil;
import util.StringUtil;

/**
 * Relies on BaseWebActivity for the web view and popup accessors and for initWebView.
 */
public final class MainActivity extends BaseWebActivity {
    public static final class Companion {
        private final Intent newIntent(Context ctx) { return new Intent(ctx, MainActivity.class); }
        public final Intent createIntent(Context context) {
            // CLEAR_TOP with SINGLE_TOP brings an existing MainActivity to the front instead of
            // stacking another one, and NEW_TASK lets callers start it from a non-activity
            // context.
            return newIntent(context).addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        }

        /**
         * Sets no flags, so a new instance goes on top of the stack, and its onCreate reads both
         * extras by their enum names.
         */
        public final Intent createDetailIntent(Context context, String url) {
            return newIntent(context).putExtra(MainActivity.Extra.detail.name(), true).putExtra(MainActivity.Extra.url.name(), url);
        }

        /**
         * The next onResume of any MainActivity instance consumes this value, clears it and opens
         * a detail screen for it.
         */
        public final void setPendingUrl(String url) {
            MainActivity.pendingUrl = url;
        }

        /**
         * Reports the static flag that onCreate sets to true; nothing in this class sets it back
         * to false.
         */
        public final boolean isCreated() {
            return MainActivity.created;
        }

        private Companion() {
        }
    }

    /**
     * The constant names are used as intent extra keys through name(), so renaming a constant
     * changes the key.
     */
    public enum Extra {
        detail, url
    }

    public static final Companion Companion = new Companion();

    private static String pendingUrl;

    private static boolean created;

    /**
     * The dialog is built on first use, with this activity as its context.
     */
    private final Lazy<IndicatorDialog> indicatorLazy = LazyKt.lazy(new IndicatorFactory());

    private final Lazy<PushManager> pushManagerLazy = LazyKt.lazy(new PushManagerFactory());

    /**
     * Starting at -1 makes the first press compare against 2999, which any current clock time
     * exceeds, so the first press always shows the exit toast.
     */
    private long lastBackPressTime = -1;

    /**
     * Read from the detail extra in onCreate; when true, back closes this screen instead of
     * prompting to exit.
     */
    private boolean detailMode;
    /**
     * Delivers page actions to BridgeHandler, which turns GO_BACK and CAN_GO_BACK answers into
     * handleBack calls.
     */
    private final ActionBridge bridge = new ActionBridge(new BridgeHandler());
    /**
     * Passed to initWebView; a consent change on the page opens a confirmation dialog, and the id,
     * start and end arguments are ignored.
     */
    private final WebAppInterface.Listener agreeListener = new WebAppInterface.Listener() {
        @Override
        public void onPushAgreeChanged(boolean pushAgree, String id, String start, String end) {
            showPushAgreeAlert(pushAgree);
        }

        @Override
        public void onMarketingAgreeChanged(boolean marketingAgree, String id, String start, String end) {
            showMarketingAgreeAlert(marketingAgree);
        }

    };

    private final IndicatorDialog getIndicator()
    {
        return this.indicatorLazy.getValue();
    }

    private final PushManager getPushManager() {
        return this.pushManagerLazy.getValue();
    }

    /**
     * Calls contains on u, so u must be non-null. On the home URL or either listed page, history
     * back is skipped and handling falls through to detail finish or exit.
     */
    private final boolean isExcludedUrl(String u) {
        return TextUtils.equals(AppConfig.Companion.getEnvironment().getUrl(), u) || u.contains("/newstar/PGWHD00001") || u.contains("/newstar/PGWHC00001");
    }

    private final boolean isIndicatorShowing()
    {
        return getIndicator().isShowing();
    }

    /**
     * canGoBack counts as true only when it holds "true", ignoring case, as Boolean.parseBoolean
     * reads it. Any other value, including null, goes on to the history, detail and exit checks in
     * that order.
     */
    private final void handleBack(String canGoBack) {
        // The page reports that it handles back navigation itself
        if (StringUtil.hasValue(canGoBack) && Boolean.parseBoolean(canGoBack)) {
            // The script is posted to the web view, so it runs on that view's thread whichever
            // thread delivered canGoBack.
            getWebView().post(new Runnable() {
                @Override
                public final void run() {
                    AppUtil.callScript(getWebView(), "eastar_back()", ActionType.GO_BACK.toString());
                }
            });
            return;
        }
        if (getWebView().canGoBack()) {
            String url = getWebView().getUrl();
            if (!isExcludedUrl(url)) {
                getWebView().post(new Runnable() {
                    @Override
                    public final void run() { getWebView().goBack(); }
                });
                return;
            }
        }
        if (this.detailMode) {
            finish();
            // Passing zeros turns off the closing animation.
            overridePendingTransition(0, 0);
            return;
        }
        // Exit only on a second back press within three seconds
        long currTime = System.currentTimeMillis();
        // Example: a press at 10000 ms shows the toast and stores 10000. A press at 12000 is not
        // past 13000, so the app exits. A press at 14000 would show the toast again and reset the
        // time.
        if (currTime > lastBackPressTime + 3000) {
            Toast.makeText(getApplicationContext(), string.EXIT_TOAST_MESSAGE, Toast.LENGTH_SHORT).show();
            lastBackPressTime = currTime;
            return;
        }
        // Ends the whole process rather than just finishing this activity.
        System.exit(0);
    }

    /**
     * Reads both flags from preferences and builds a call such as eastar_setAgree(true, false);.
     * The page therefore shows the stored state, which also reverts its toggles after a decline or
     * a failed request.
     */
    private final void sendAgreeState() {
        boolean pushAgree = AgreePreferences.Companion.getInstance().isPushAgree();
        boolean marketingAgree = AgreePreferences.Companion.getInstance().isMarketingAgree();
        AppUtil.callScript(getWebView(), "eastar_setAgree(" + pushAgree + ", " + marketingAgree + ");", null);
    }

    /**
     * Both buttons send a marketing request with no follow-up callback, so the first-launch
     * sequence ends here.
     */
    private final void showMarketingFirstAlert()
    {
        AlertDialog.Builder builder = new AlertDialog.Builder(this).setTitle(string.marketing_agree_first_alert_title).setMessage(string.marketing_agree_first_alert_message).setPositiveButton(string.marketing_agree_first_alert_positive, new DialogInterface.OnClickListener() {
            @Override
            public final void onClick(DialogInterface dialog, int which) { setMarketingAgree(true, null); }
        }).setNegativeButton(string.marketing_agree_first_alert_negative, new DialogInterface.OnClickListener() {
            @Override
            public final void onClick(DialogInterface dialog, int which) { setMarketingAgree(false, null); }
        });

        // The builder is created first, but the dialog is not shown while the activity is
        // finishing.
        if (isFinishing()) return;
        AppUtil.showDialog(builder);
    }

    /**
     * The indicator stays up until MarketingResultHandler hides it when PushManager reports a
     * result.
     */
    private final void setMarketingAgree(final boolean agree, final Function0<Unit> callback) {
        runOnUiThread(new Runnable()
        {
            @Override
            public final void run() {
                showIndicator("");
            }
        });
        getPushManager().requestMarketingAgree(agree, new MarketingResultHandler(agree, callback));
    }

    private final void setPushAgree(final boolean agree, final Function0<Unit> callback) {
        showIndicator("");
        getPushManager().requestPushAgree(agree, new PushResultHandler(agree, callback));
    }

    /**
     * Confirms a marketing change the page asked for. Positive sends the request, and negative
     * sends the stored state so the page toggle reverts.
     */
    private final void showMarketingAgreeAlert(final boolean enable) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this).setTitle(string.marketing_agree_alert_title).setMessage(enable ? string.marketing_agree_alert_enable_message : string.marketing_agree_alert_disable_message).setPositiveButton(string.marketing_agree_alert_positive, new DialogInterface.OnClickListener() {
            @Override
            public final void onClick(DialogInterface dialog, int which) { setMarketingAgree(enable, null); }
        }).setNegativeButton(string.marketing_agree_alert_negative, new DialogInterface.OnClickListener() {
            @Override
            public final void onClick(DialogInterface dialog, int which) { sendAgreeState(); }
        });

        if (isFinishing()) return;
        AppUtil.showDialog(builder);
    }

    /**
     * Works like the marketing alert: positive requests the push change, and negative sends the
     * stored state back to the page.
     */
    private final void showPushAgreeAlert(final boolean enable) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this).setTitle(string.push_agree_alert_title).setMessage(enable ? string.push_agree_alert_enable_message : string.push_agree_alert_disable_message).setPositiveButton(string.push_agree_alert_positive, new DialogInterface.OnClickListener() {
            @Override
            public final void onClick(DialogInterface dialog, int which) {
                setPushAgree(enable, null);
            }
        }).setNegativeButton(string.push_agree_alert_negative, new DialogInterface.OnClickListener() {
            @Override
            public final void onClick(DialogInterface dialog, int which) {
                sendAgreeState();
            }
        });

        if (isFinishing()) return;
        AppUtil.showDialog(builder);
    }

    /**
     * Agreeing passes FirstPushCallback, so the marketing first alert opens once the push result
     * arrives, even after a failure. Declining passes no callback and ends the sequence.
     */
    private final void showPushFirstAlert() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this).setTitle(string.push_agree_first_alert_title).setMessage(string.push_agree_first_alert_message).setPositiveButton(string.push_agree_first_alert_positive, new DialogInterface.OnClickListener() {
            @Override
            public final void onClick(DialogInterface dialog, int which) {
                setPushAgree(true, new FirstPushCallback());
            }
        }
        ).setNegativeButton(string.push_agree_first_alert_negative, new DialogInterface.OnClickListener() {
                @Override
                public final void onClick(DialogInterface dialog, int which) {
                    setPushAgree(false, null);
                }
            });

        if (isFinishing()) return;
        AppUtil.showDialog(builder);
    }

    /**
     * In the REAL environment, a url equal to the home URL leaves the indicator up. The handlers
     * in this class pass "", so they always dismiss it.
     */
    @Override
    protected void hideIndicator(String url) {
        AppLog.log$default(AppLog.INSTANCE, "hideIndicator", null, 2, null);
        if (!isIndicatorShowing()) return;
        if (AppConfig.Companion.getEnvironment() == Environment.REAL && Objects.equals(url, AppConfig.Companion.getEnvironment().getUrl())) {
            return;
        }
        runOnUiThread(new Runnable() {
            @Override
            public final void run() {
                getIndicator().dismiss();
            }
        });
    }

    @Override
    protected void showIndicator(String url) {
        AppLog.log$default(AppLog.INSTANCE, "showIndicator", null, 2, null);
        // isShowing is checked on the calling thread before show() is posted, and the url argument
        // is not used here.
        if (isIndicatorShowing()) return;
        runOnUiThread(new Runnable() {
            @Override
            public final void run() {
                getIndicator().show();
            }
        });
    }

    @Override
    public void onBackPressed() {
        // A visible popup takes the back press and stops all further handling, even when the later
        // lookup returns null.
        if (getPopupWindowView() != null) {
            RelativeLayout popupLayout = getPopupWindowView();
            if (popupLayout != null && popupLayout.getVisibility() == View.VISIBLE) {
                PopupWindowView popupView = getPopupWindowView();
                if (popupView != null) {
                    popupView.handleBack();
                    return;
                }
                return;
            }
        }
        // While a page is loaded, the page decides what back means. Only when the web view has no
        // URL does the default back behavior run.
        if (getWebView().getUrl() != null) {
            if (android.os.Build.VERSION.SDK_INT >= 19) {
                // On API 19 and above the answer comes back directly in this callback; below that,
                // callScript tags the call CAN_GO_BACK and BridgeHandler receives the answer.
                getWebView().evaluateJavascript("eastar_cangoback()", new ValueCallback<String>() {
                    @Override
                    public final void onReceiveValue(String value) { handleBack(StringUtil.normalize(value)); }
                });
            } else {
                AppUtil.callScript(getWebView(), "eastar_cangoback()", ActionType.CAN_GO_BACK.toString());
            }
            return;
        }

        super.onBackPressed();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Set before any other setup, so isCreated() reports true as soon as any instance has
        // started creating.
        created = true;
        this.setContentView(layout.activity_older_main);
        this.setWebView((WebView)this.findViewById(id.webview));
        this.setPopupWindowView((PopupWindowView)this.findViewById(id.popupWindowView));
        // initWebView is told whether state is being restored, and it runs before the bridge is
        // added and before any URL is loaded.
        initWebView(this.getWebView(), savedInstanceState != null, this.agreeListener);
        AppUtil.addActionBridge(getWebView(), this.bridge);
        this.detailMode = this.getIntent().getBooleanExtra(Extra.detail.name(), false);
        final String url = this.getIntent().getStringExtra(Extra.url.name());
        // A detail intent with an empty or missing url falls through to the normal start path.
        if (this.detailMode && url != null && url.length() != 0) {
            getWebView().loadUrl(url);
        } else if (savedInstanceState == null) {
            getWebView().loadUrl(AppConfig.Companion.getEnvironment().getUrl());
            if (AgreePreferences.Companion.getInstance().isFirstLaunch()) {
                // The flag is cleared before the alert appears, so the alert shows only once even
                // if it is dismissed without a choice.
                AgreePreferences.Companion.getInstance().setFirstLaunch(false);
                showPushFirstAlert();
            }
        }
    }

    @Override
    protected void onResume()
    {
        super.onResume();
        // Example: setPendingUrl("x") and then a resume clears the field and opens a detail screen
        // for x. That detail instance's own onResume finds null and starts nothing.
        String url = pendingUrl;
        if (url != null && url.length() > 0) {
            // The field is cleared before starting the activity, so a later resume cannot open the
            // same URL twice.
            pendingUrl = null;
            this.startActivity(Companion.createDetailIntent(this, url));
            this.overridePendingTransition(0, 0);
        }
    }

    /**
     * Adapts the bridge's three-argument callback to handle. Both back types are handled the same
     * way: a non-empty value is used, otherwise the normalized raw result. Every other type is
     * ignored.
     */
    final class BridgeHandler extends Lambda<Unit> implements Function3<ActionType, String, String, Unit> {
        BridgeHandler() { super(3); }

        @Override
        public Unit invoke(ActionType type, String value, String result) {
            handle(type, value, result);
            return Unit.INSTANCE;
        }

        public final void handle(ActionType type, String value, String raw) {
            String canGoBack;
            switch (type) {
                case GO_BACK:
                    if (value != null && value.length() > 0) {
                        canGoBack = value;
                    } else {
                        canGoBack = StringUtil.normalize(raw);
                    }
                    MainActivity.this.handleBack(canGoBack);
                    return;
                case CAN_GO_BACK:
                    if (value != null && value.length() > 0) {
                        canGoBack = value;
                    } else {
                        canGoBack = StringUtil.normalize(raw);
                    }
                    MainActivity.this.handleBack(canGoBack);
                    return;
            }
        }
    }

    /**
     * Runs after the first-launch push request finishes and opens the marketing first alert.
     */
    final class FirstPushCallback extends Lambda<Unit> implements Function0<Unit> {
        FirstPushCallback() { super(0); }

        @Override
        public Unit invoke() {
            showMarketingFirstAlertNow();
            return Unit.INSTANCE;
        }

        public final void showMarketingFirstAlertNow() { showMarketingFirstAlert(); }
    }

    /**
     * Supplies the lazy indicator; it runs only on the first getIndicator() call.
     */
    final class IndicatorFactory extends Lambda<IndicatorDialog> implements Function0<IndicatorDialog> {
        IndicatorFactory() { super(0); }

        @Override
        public final IndicatorDialog invoke(){ return new IndicatorDialog(MainActivity.this); }
    }

    /**
     * On success it stores the requested choice and builds a toast with today's date formatted by
     * ViewUtils. On failure the stored preference is unchanged. In both cases it syncs the page,
     * hides the indicator and then runs the callback.
     */
    final class MarketingResultHandler extends Lambda<Unit> implements Function1<Boolean, Unit> {
        private final boolean agree;
        private final Function0<Unit> callback;

        MarketingResultHandler(boolean agree, Function0<Unit> callback) {
            super(1);
            this.agree = agree;
            this.callback = callback;
        }

        @Override
        public Unit invoke(Boolean result) {
            this.onResult(result.booleanValue());
            return Unit.INSTANCE;
        }

        public final void onResult(boolean success) {
            String message;
            if (success) {
                AgreePreferences.Companion.getInstance().setMarketingAgree(agree);
                if (agree)
                    message = getString(string.marketing_agree_success_enable, ViewUtils.formatDate(new Date()));
                else
                    message = getString(string.marketing_agree_success_disable, ViewUtils.formatDate(new Date()));
            } else {
                message = getString(string.marketing_agree_fail);
            }
            ToastUtils.showToast(MainActivity.this, message, 0, 2, null);
            sendAgreeState();
            hideIndicator("");
            if (callback != null) callback.invoke();
        }
    }

    /**
     * Supplies the lazy PushManager, created with this activity on first use.
     */
    final class PushManagerFactory extends Lambda<PushManager> implements Function0<PushManager> {
        PushManagerFactory() { super(0); }

        @Override
        public final PushManager invoke() { return new PushManager(MainActivity.this); }
    }

    /**
     * Mirrors MarketingResultHandler without the date. The callback runs after failures too, which
     * is why the first-launch marketing alert still appears when the push request fails.
     */
    final class PushResultHandler extends Lambda<Unit> implements Function1<Boolean, Unit> {
        private final boolean agree;
        private final Function0<Unit> callback;

        PushResultHandler(boolean agree, Function0<Unit> callback) {
            super(1);
            this.agree = agree;
            this.callback = callback;
        }

        @Override
        public Unit invoke(Boolean result) {
            this.onResult(result.booleanValue());
            return Unit.INSTANCE;
        }

        public final void onResult(boolean success) {
            String message;
            if (success) {
                AgreePreferences.Companion.getInstance().setPushAgree(agree);
                if (agree) message = getString(string.push_agree_success_enable);
                else message = getString(string.push_agree_success_disable);
            } else {
                message = getString(string.push_agree_fail);
            }
            ToastUtils.showToast(MainActivity.this, message, 0, 2, null);
            sendAgreeState();
            // Hiding comes after sendAgreeState, and passing "" keeps the REAL-environment
            // home-URL exception in hideIndicator from holding the indicator open.
            hideIndicator("");
            if (callback != null) callback.invoke();
        }
    }
}

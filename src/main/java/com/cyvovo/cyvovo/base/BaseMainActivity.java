/*
 * Hosts the app's main WebView screen and connects it to native features. onCreate sets up insets,
 * the ad config, the permission flow, and the WebView with its JS listener and action bridge. It
 * then loads either the intent's URL in detail mode or the home URL on a fresh start. Web calls
 * arrive through jsBridge (dialogs, permission checks, device id, settings, agent id) and
 * actionHandler (back navigation), and answers go back as evaluated scripts such as
 * eastar_setAgree. Back presses close a visible popup first, then ask the page, then fall back to
 * WebView history, finishing a detail screen, or the exit in handleBackExit.
 */
package com.cyvovo.cyvovo.base;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.webkit.CookieManager;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.Toast;

import androidx.activity.OnBackPressedCallback;
import androidx.appcompat.app.ActionBar;
import androidx.core.graphics.Insets;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowInsetsCompat;

import app.boardingpass.BoardingPassManager;

import com.cyvovo.cyvovo.ad.AdConfigLoader;
import com.cyvovo.cyvovo.ad.AdViewActivity;
import com.cyvovo.cyvovo.view.PopupWindowView;
import com.cyvovo.cyvovo.view.SettingFlutterActivity;

import consent.ConsentManager;

import io.flutter.embedding.engine.FlutterEngine;
import io.flutter.embedding.engine.FlutterEngineCache;
import io.flutter.plugin.common.MethodChannel;

import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;

import kotlin.TuplesKt;
import kotlin.Unit;
import kotlin.collections.MapsKt;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.functions.Function2;
import kotlin.jvm.functions.Function3;
import kotlin.jvm.internal.DefaultConstructorMarker;
import kotlin.text.StringsKt;

import org.json.JSONObject;

import permission.PermissionFlow;

import res.R;

import util.AppUtil;
import util.StringUtil;

/**
 * 메인 Activity
 */
public final class BaseMainActivity extends BaseWebActivity {

    public static final Companion Companion = new Companion(null);
    /**
     * Read once in the static initializer. isHomeUrl compares against it by exact string match, so
     * a trailing slash or an added query makes a URL count as not home.
     */
    public static final String homeUrl;

    /**
     * Routes CAN_GO_BACK and GO_BACK actions from the page to handleActionType with this activity.
     * Any other action type does nothing there.
     */
    public final ActionBridge actionHandler;
    /**
     * Listener passed to initWebView. Callbacks that touch the WebView reach it through
     * runOnUiThread or post rather than directly.
     */
    public final WebAppInterface.WebAppListener jsBridge;

    /**
     * -1 means there was no earlier press. handleBackExit shows the exit toast when more than 3000
     * ms have passed since this time, and exits on a press within that window.
     */
    public long lastBackPressTime = -1L;
    /**
     * Created in onCreate. onRequestPermissionsResult, onResume and the ack and check methods all
     * dereference it without a null check, so they rely on onCreate having run.
     */
    public PermissionFlow permFlow;
    /**
     * True when the intent carried DETAIL=true. The intent's URL is then loaded instead of the
     * home page, and a back press the page and history can't handle finishes only this activity.
     */
    public boolean detailMode;
    /**
     * Static flag set when any instance reaches onCreate; nothing in this class resets it.
     */
    public static boolean created;

    public BaseMainActivity() {
        super();

        this.actionHandler = new ActionBridge((type, value, raw) -> BaseMainActivity.handleActionType(this, type, value, raw));

        this.jsBridge = new WebAppInterface.WebAppListener() {
            @Override
            public void onBoardingPass(String jsonString) {
                Log.d("BoardingPass", "jsonString: " + jsonString);
                runOnUiThread(() -> handleBoardingPass(jsonString, getWebView(), (deleteIds, registerList) -> {
                    Log.d("fetchBoardingPass",
                            "Fetched from Flutter: deleteIds=" + deleteIds + ", registerList=" + registerList);
                    return Unit.INSTANCE;
                }));
            }

            @Override
            public void onPermissionDialog(boolean enabled, String id, String start, String end) {
                // Only enabled is used. It picks the dialog text and becomes the stored
                // notification consent if the user confirms.
                openPermissionDialog(enabled);
            }

            @Override
            public void onPermissionCheck() {
                Log.d("permissionCheck", "permissionCheck");
                checkPermissions();
            }

            @Override
            public void onRequestDeviceId() {
                // Reads the id from FlutterSharedPreferences under the flutter. prefix, the file
                // and key naming the Flutter preferences plugin uses. It is null when no id has
                // been saved.
                String deviceId = getApplicationContext()
                        .getSharedPreferences("FlutterSharedPreferences", Context.MODE_PRIVATE)
                        .getString("flutter.device_id", null);
                Log.d("appDeviceid", "device_id: " + deviceId);
                // JSONObject.quote escapes and wraps the id, so for abc the script becomes
                // window.onDeviceIdReceived("abc"). A missing id passes JS null instead of a
                // string.
                String script = deviceId != null ? "window.onDeviceIdReceived(" + JSONObject.quote(deviceId) + ")"
                        : "window.onDeviceIdReceived(null)";
                getWebView().post(() -> {
                    getWebView().evaluateJavascript(script, null);
                    Log.d("appDeviceid", "jsCall: " + script);
                });
            }

            @Override
            public void onAppSetting() {
                Log.d("appSetting", "appSetting");
                openSettingPage();
            }

            @Override
            public void onLocationDialog(boolean enabled, String id, String start, String end) {
                openLocationDialog(enabled);
            }

            @Override
            public void onAgentInfo(String deviceId, String fcmToken, String agentId) {
                // 토큰 값은 로그에 남기지 않음
                Log.d("AgentInfo", "deviceId: " + deviceId + ", fcmToken: ***, agentId: " + agentId);
                // Forwards agentId to the Flutter engine through sendAgentId. deviceId and
                // fcmToken are only logged here.
                sendAgentId(agentId, getWebView(), (devId, fcm, agent) -> {
                    Log.d("fetchDeviceInfoFromFlutter AgentInfo",
                            "Fetched from Flutter: deviceId=" + devId + ", fcmToken=***, agentId=" + agent);
                    return Unit.INSTANCE;
                });
                // Flushes cookies to storage once right away and once more from the WebView's
                // queue, after any work already posted there.
                CookieManager.getInstance().flush();
                getWebView().post(() -> CookieManager.getInstance().flush());
            }
        };
    }

    public static final class Companion {
        public Companion() {
        }

        public Companion(DefaultConstructorMarker marker) {
            this();
        }
    }

    static {
        homeUrl = AppUtil.getHomeUrl();
    }

    private final boolean isHomeUrlOf(String url) {
        return this.isHomeUrl(url);
    }

    private final void exitOnBack() {
        this.handleBackExit();
    }

    private final void openPermissionDialog(boolean whenInUseOnly) {
        this.showPermissionDialog(whenInUseOnly);
    }

    private final void openLocationDialog(boolean requestWhenInUse) {
        this.showLocationDialog(requestWhenInUse);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Records that a main screen has been created at least once in this process.
        created = true;

        this.setContentView(R.layout.activity_main);
        final View statusView = findViewById(R.id.main);
        statusView.setBackgroundColor(Color.WHITE);
        // Pads the white root view by the system bar insets, so content stays clear of the status
        // and navigation bars while the background fills behind them.
        ViewCompat.setOnApplyWindowInsetsListener(statusView, (View view, WindowInsetsCompat insets) -> {
            // Insets정보 변경시
            // statusView에 Insets정보를 적용
            applyInsetsPadding(view, insets);
            return insets;
        });

        // 광고 설정 초기화
        AdConfigLoader.fetchConfig$default(AdConfigLoader.INSTANCE, null, 1, null);

        // Must exist before any permission callback or onResume runs, since those paths use
        // permFlow directly.
        permFlow = new PermissionFlow(this);

        // 상단 액션바 처리
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.hide();
        }

        // WebView 초기화
        WebView webView = (WebView) this.findViewById(R.id.webView);
        PopupWindowView popup = (PopupWindowView) this.findViewById(R.id.popupWindowView);
        // The same savedInstanceState decides the first load below. When it is non-null and the
        // screen is not in detail mode, no URL is loaded here.
        initWebView(webView, popup, savedInstanceState, jsBridge);

        // 액션 핸들러 등록
        AppUtil.addActionBridge(this.getWebView(), actionHandler);
        // userAgent 설정
        final WebSettings webSettings = getWebView().getSettings();
        String existAgent = webSettings.getUserAgentString();
        // Keeps the WebView's default agent and appends a space plus mobileApp, so pages see both.
        webSettings.setUserAgentString(existAgent + " " + "mobileApp");

        // DETAIL 정보(상세화면 모드 초기화)
        this.detailMode = this.getIntent().getBooleanExtra("DETAIL", false);

        // 웹뷰 첫 로딩
        String url = this.getIntent().getStringExtra("URL");
        // Detail mode with a null or empty URL falls through to the normal branch and loads home
        // on a fresh start.
        if (detailMode && !(url == null || url.isEmpty())) {
            // 상세화면 모드 url 첫 로딩
            getWebView().loadUrl(url);
        } else {
            if (savedInstanceState == null) {
                // 복원 상태가 아닌 경우 - 홈페이지 로딩
                getWebView().loadUrl(homeUrl);
            }
        }

        // 뒤로가기 버튼 처리 등록
        getOnBackPressedDispatcher().addCallback(this, new OnBackPressedCallback(true) {
            @Override
            public void handleOnBackPressed() {
                // A visible popup takes priority: popping it consumes the press, and the page is
                // not asked.
                PopupWindowView view = getPopupView();
                if (view != null && view.getVisibility() == View.VISIBLE) {
                    // 팝업 뷰 닫기
                    PopupWindowView popupView = getPopupView();
                    if (popupView != null) {
                        popupView.popView();
                    }
                } else {
                    // 현재 페이지에서 뒤로 갈수 있는지 웹에 확인
                    final String url = getWebView().getUrl();
                    if (url != null) {
                        // The page answers asynchronously with its result as a JSON string, for
                        // example "true". Anything Boolean.parseBoolean does not read as true,
                        // including "null", means the page won't handle the back.
                        getWebView().evaluateJavascript("eastar_cangoback()", (String canGoBack) -> {
                            handleBack(url, canGoBack);
                        });
                    } else {
                        // With no current URL there is nothing to ask, so the whole task closes at
                        // once, skipping the ad and the double-press exit.
                        finishAffinity();
                    }
                }
            }

            /**
             * 뒤로가기 처리
             */
            private final void handleBack(String url, String canGoBack) {
                // Follows the same chain as handleGoBack: the page handles it, then WebView
                // history unless on the home URL, then finish in detail mode, then handleBackExit.
                if (StringUtil.hasValue(canGoBack) && Boolean.parseBoolean(canGoBack)) {
                    // 웹화면 내부에서 back처리 가능 - 웹으로 넘김
                    getWebView().post(() -> {
                        AppUtil.callScript(getWebView(), "eastar_back()", ActionBridge.ActionType.GO_BACK.toString());
                    });
                } else {
                    // The home URL is excluded, so back from home never returns into earlier
                    // history and leads to the exit path instead.
                    if (getWebView().canGoBack() && !isHomeUrlOf(url)) {
                        // 웹화면에서 뒤로 갈 수 있고, 홈화면도 아닌 경우 back처리
                        getWebView().goBack();
                        return;
                    }

                    if (detailMode) {
                        // 상세화면 모드는 액티비티 종료
                        finish();
                        // Zero animations make the detail screen close without a transition.
                        overridePendingTransition(0, 0);
                        return;
                    }

                    exitOnBack();
                }
            }
        });
    }

    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String[] permissions,
                                           int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Every result is handed to permFlow after the default handling.
        permFlow.handlePermissionResult(requestCode, permissions, grantResults);
    }

    @Override
    public void onResume() {
        super.onResume();

        boolean pending;
        // isPending is wrapped so that any exception from permFlow counts as nothing pending and
        // never breaks onResume.
        try {
            pending = permFlow.isPending();
        } catch (Throwable throwable) {
            pending = false;
        }

        if (pending) {
            // When a flow is pending on resume, this waits 300 ms, then re-runs checkPermissions
            // and asks permFlow to refresh.
            getWebView().postDelayed(() -> {
                checkPermissions();
                permFlow.refresh();
            }, 300);
        }
    }

    /**
     * 권한 다이얼로그 확인 처리
     */
    public final void ackPermission(boolean enabled, Function0<Unit> callback) {
        // Stores the choice first, so notifyAgreement reports the new value. A refusal is reported
        // at once without any system request.
        ConsentManager.Companion.getInstance().setNotificationAgreed(enabled);
        if (!enabled) {
            notifyAgreement(callback);
            return;
        }
        // 동의 시 알림 권한 요청 후 웹에 전달
        permFlow.requestNotification((status) -> {
            notifyAgreement(callback);
            return Unit.INSTANCE;
        });
    }

    /**
     * 위치 다이얼로그 확인 처리
     */
    public final void ackLocation(boolean enabled, Function0<Unit> callback) {
        ConsentManager.Companion.getInstance().setLocationAgreed(enabled);
        if (!enabled) {
            notifyAgreement(callback);
            return;
        }
        // 동의 시 위치(항상), 배터리, 데이터 절약 순서로 요청 후 웹에 전달
        permFlow.requestLocationSuite((status) -> {
            notifyAgreement(callback);
            return Unit.INSTANCE;
        });
    }

    /**
     * Sends the current consent to the page, then runs the optional callback. The dialogs pass
     * null, so they skip the callback.
     */
    private final void notifyAgreement(Function0<Unit> callback) {
        notifyAgreement();
        if (callback != null) {
            callback.invoke();
        }
    }

    /**
     * 뒤로가기 종료 처리
     * 광고 설정이 있으면 광고 화면을 띄우고, 아니면 두 번 눌러 종료
     */
    public final void handleBackExit() {
        AdConfigLoader.AdConfig adConfig = AdConfigLoader.INSTANCE.getCurrentConfig();

        // An enabled config with a non-blank image URL opens AdViewActivity instead of the
        // double-press exit. This activity stays open underneath.
        if (adConfig != null && adConfig.isEnabled()) {
            String imageUrl = adConfig.getImageUrl();
            if (imageUrl != null && !StringsKt.isBlank(imageUrl)) {
                startActivity(new Intent(BaseMainActivity.this, AdViewActivity.class));
                overridePendingTransition(0, 0);
                return;
            }
        }

        long now = System.currentTimeMillis();
        // Example: a first press at t=10000 shows the toast and stores 10000. A press at 12500 is
        // within 3000 ms and closes the task, while one at 13500 shows the toast again. Starting
        // from -1, the first press always shows the toast.
        if (now > this.lastBackPressTime + 3000L) {
            Toast.makeText(this.getApplicationContext(), R.string.back_press_exit, Toast.LENGTH_SHORT).show();
            this.lastBackPressTime = now;
        } else {
            finishAffinity();
        }
    }

    /**
     * 홈 URL 여부
     */
    public final boolean isHomeUrl(String url) {
        if (url == null) {
            return false;
        } else {
            // Exact match only: for example, the home URL plus a trailing slash is not treated as
            // home.
            return TextUtils.equals(homeUrl, url);
        }
    }

    /**
     * 설정 화면 열기
     */
    public final void openSettingPage() {
        Log.d("Geofence", "openSettingPage");
        // Starts the settings screen on the UI thread, whatever thread calls this.
        runOnUiThread(() -> {
            startActivity(new Intent(this, SettingFlutterActivity.class));
        });
    }

    /**
     * 필수 권한 점검
     */
    public final void checkPermissions() {
        final SharedPreferences prefs = getSharedPreferences("FlutterSharedPreferences",
                Context.MODE_PRIVATE);

        // Both flags come from the Flutter preferences file and are upper-cased, so y and Y
        // compare alike. A missing key reads as N.
        String permCheck = prefs.getString("flutter.permission_check", "N");
        if (permCheck == null) {
            permCheck = "N";
        }
        permCheck = permCheck.toUpperCase(Locale.ROOT);

        String locConsent = prefs.getString("flutter.location_consent", "N");
        if (locConsent == null) {
            locConsent = "N";
        }
        locConsent = locConsent.toUpperCase(Locale.ROOT);

        Log.d("permissionCheck", "permCheck=" + permCheck + ", locConsent=" + locConsent);

        // Runs only while the check is still open (permission_check N) and location consent is Y.
        // Once permission_check is set to Y below, later calls return here.
        if (!Objects.equals(permCheck, "N") || !Objects.equals(locConsent, "Y")) return;

        Map<String, Object> status = permFlow.getStatus();
        Object notificationObj = status.get("notification");
        // Non-string or absent entries fall back to denied and none, which both fail the grant
        // test.
        String notification = (notificationObj instanceof String) ? (String) notificationObj : null;
        if (notification == null) {
            notification = "denied";
        }

        Object locationObj = status.get("location");
        String location = (locationObj instanceof String) ? (String) locationObj : null;
        if (location == null) {
            location = "none";
        }

        // Eligible only when notification is granted and location is whenInUse or always. For
        // example, granted with whenInUse passes, but granted with none does not.
        boolean granted = Objects.equals(notification, "granted")
                && (Objects.equals(location, "whenInUse") || Objects.equals(location, "always"));

        Log.d("permissionCheck", "eligible=" + granted + " (notif=" + notification + ", loc=" + location + ")");
        if (granted) {
            runOnUiThread(() -> {
                // Marks the check done before completing the flow, so later checkPermissions calls
                // stop at the guard above.
                final SharedPreferences.Editor editor = prefs.edit();
                editor.putString("flutter.permission_check", "Y");
                editor.apply();

                permFlow.complete((finalSt) -> {
                    Log.d("permissionCheck", "final=" + finalSt); // <- 여기서 로깅
                    return Unit.INSTANCE;
                });
            });
        }
    }

    /**
     * 권한 안내 다이얼로그
     */
    public final void showPermissionDialog(boolean whenInUseOnly) {
        // The flag only picks between the two message texts, and on confirm it is passed to
        // ackPermission as the consent value.
        int msgRes = whenInUseOnly ? R.string.permission_dialog_message_on : R.string.permission_dialog_message_off;

        AlertDialog.Builder builder = new AlertDialog.Builder(this)
                .setTitle(R.string.permission_dialog_title)
                .setMessage(msgRes)
                .setPositiveButton(R.string.permission_dialog_positive, (DialogInterface dialog, int which) -> {
                    ackPermission(whenInUseOnly, null);
                })
                .setNegativeButton(R.string.permission_dialog_negative, (DialogInterface dialog, int which) -> {
                    // Declining reports the stored consent unchanged and requests nothing.
                    notifyAgreement();
                });

        // Skips showing the dialog once the activity is finishing.
        if (isFinishing()) return;

        AppUtil.showDialog(builder);
    }

    /**
     * 위치 권한 안내 다이얼로그
     */
    public final void showLocationDialog(boolean requestWhenInUse) {
        int msgRes = requestWhenInUse ? R.string.location_dialog_message_on : R.string.location_dialog_message_off;

        AlertDialog.Builder builder = new AlertDialog.Builder(this)
                .setTitle(R.string.location_dialog_title)
                .setMessage(msgRes)
                .setPositiveButton(R.string.location_dialog_positive, (DialogInterface dialog, int which) -> {
                    // On confirm, the flag becomes the stored location consent, and when true the
                    // location suite is requested.
                    ackLocation(requestWhenInUse, null);
                })
                .setNegativeButton(R.string.location_dialog_negative, (DialogInterface dialog, int which) -> {
                    notifyAgreement();
                });
        if (isFinishing()) return;

        AppUtil.showDialog(builder);
    }

    public final void notifyAgreement() {
        ConsentManager.Companion consent = ConsentManager.Companion;
        boolean isNotif = consent.getInstance().isNotificationAgreed();
        boolean isLocation = consent.getInstance().isLocationAgreed();
        // Example: notification agreed and location not agreed gives eastar_setAgree(true,
        // false);.
        String script = "eastar_setAgree(" + isNotif + ", " + isLocation + ");";
        AppUtil.callScript(getWebView(), script, null);
    }

    /**
     * 웹에서 전달된 뒤로가기 가능 여부에 따른 처리
     */
    public final void handleGoBack(String canGoBack) {
        // This is the action bridge's entry point. Unlike the back-press path, the history step
        // here is posted to the WebView.
        if (StringUtil.hasValue(canGoBack) && Boolean.parseBoolean(canGoBack)) {
            // 웹화면 내부에서 back처리 가능 - 웹으로 넘김
            getWebView().post(() -> {
                AppUtil.callScript(getWebView(), "eastar_back()", ActionBridge.ActionType.GO_BACK.toString());
            });
            return;
        }
        if (getWebView().canGoBack() && !isHomeUrl(getWebView().getUrl())) {
            // 웹화면에서 뒤로 갈 수 있고, 홈화면도 아닌 경우 back처리
            getWebView().post(() -> {
                getWebView().goBack();
            });
            return;
        }
        if (detailMode) {
            // 상세화면 모드는 액티비티 종료
            finish();
            overridePendingTransition(0, 0);
            return;
        }
        handleBackExit();
    }

    public final void handleBoardingPass(String jsonString, WebView webView, Function2<List<?>, List<?>, Unit> callback) {
        BoardingPassManager.INSTANCE.dispatchToFlutter(this, jsonString, null);
    }

    /**
     * Flutter 엔진으로 agentId 전달
     */
    public final void sendAgentId(String agentId, WebView webView, Function3<String, String, String, Unit> callback) {
        // Looks up the engine cached under my_engine_id at application start. If it is absent, the
        // agent id is dropped after logging.
        FlutterEngine engine = FlutterEngineCache.getInstance().get("my_engine_id");
        if (engine == null) {
            Log.e("fetchDeviceInfo", "FlutterEngine not found!");
            return;
        }
        MethodChannel channel = new MethodChannel(engine.getDartExecutor().getBinaryMessenger(), "cyvovo/device");
        // The Dart side receives a one-entry map with key agentId. The invoke runs on the UI
        // thread, where platform channel calls must be made.
        Map<String, String> map = MapsKt.mapOf(TuplesKt.to("agentId", agentId));
        runOnUiThread(() -> channel.invokeMethod("setAgentId", map));
    }

    public static final Unit handleActionType(BaseMainActivity activity, ActionBridge.ActionType type,
                                              String value, String raw) {
        // Both back-related types behave the same: a non-empty value is used as is, otherwise the
        // raw payload is normalized and used. Other types match no case and do nothing.
        switch (type) {
            case CAN_GO_BACK:
                if (value != null && value.length() > 0) {
                    activity.handleGoBack(value);
                    break;
                }
                activity.handleGoBack(StringUtil.normalize(raw));
                break;
            case GO_BACK:
                if (value != null && value.length() > 0) {
                    activity.handleGoBack(value);
                    break;
                }
                activity.handleGoBack(StringUtil.normalize(raw));
                break;
        }
        return Unit.INSTANCE;
    }

    public static final WindowInsetsCompat applyInsetsPadding(View view, WindowInsetsCompat insets) {
        // Only the top and bottom system bar insets become padding; left and right are set to
        // zero. The insets are returned unconsumed.
        Insets inset = insets.getInsets(WindowInsetsCompat.Type.systemBars());
        view.setPadding(0, inset.top, 0, inset.bottom); // top, bottom
        return insets;
    }
}

/*
 * Hosts the Flutter settings screen, starting at route "/setting", and answers its method-channel
 * calls with a PermissionFlow. configureFlutterEngine registers three channels.
 * "cyvovo/setting_close" closes the activity, "cyvovo/webview" reports and requests permission
 * states, and "cyvovo/locationPermissions" answers location questions with "Y" or "N". Each
 * handler is a static method that receives the activity and reads its permissionFlow field at call
 * time. If the field is still null, the handler throws Kotlin's uninitialized-property exception.
 * The activity also forwards permission results to the same PermissionFlow and asks it to refresh
 * on every resume.
 */
package com.cyvovo.cyvovo.view;

import permission.PermissionFlow;

import androidx.activity.EdgeToEdge;
import androidx.activity.OnBackPressedCallback;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.view.WindowInsetsControllerCompat;

import io.flutter.embedding.android.FlutterFragmentActivity;
import io.flutter.embedding.engine.FlutterEngine;
import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.DefaultConstructorMarker;
import kotlin.jvm.internal.Intrinsics;

import android.os.Bundle;

import java.util.Map;

import org.jetbrains.annotations.NotNull;

public final class SettingFlutterActivity extends FlutterFragmentActivity {

    public static final Companion COMPANION = new Companion(null);

    /**
     * Assigned in both onCreate and configureFlutterEngine; every reader in this class throws if
     * it is still null.
     */
    public PermissionFlow permissionFlow;

    public SettingFlutterActivity() {
    }

    /**
     * Answers only "closeSettingPage". It finishes the activity and then replies success(null), so
     * the Dart call completes. Any other method gets notImplemented.
     */
    public static final void handleCloseSetting(SettingFlutterActivity activity, MethodCall call, MethodChannel.Result result) {
        Intrinsics.checkNotNullParameter(call, "call");
        Intrinsics.checkNotNullParameter(result, "result");
        if (Intrinsics.areEqual(call.method, "closeSettingPage")) {
            activity.finish();
            result.success(null);
        } else {
            result.notImplemented();
        }

    }

    /**
     * Dispatches on call.method. Each case replies once and then returns, because the trailing
     * notImplemented must not also run: a Flutter Result accepts a single reply. A null method or
     * an unknown name falls through to notImplemented.
     */
    public static final void handleWebviewCall(SettingFlutterActivity activity, MethodCall call, MethodChannel.Result result) {
        Intrinsics.checkNotNullParameter(call, "call");
        Intrinsics.checkNotNullParameter(result, "result");
        String method = call.method;
        if (method != null) {
            switch (method) {
                case "getStatus": {
                    PermissionFlow flow = activity.permissionFlow;
                    // throwUninitializedPropertyAccessException always throws, so the line below
                    // is only reached with a non-null flow.
                    if (flow == null) {
                        Intrinsics.throwUninitializedPropertyAccessException("permFlow");
                    }

                    // Replies at once with the status map from PermissionFlow, without prompting
                    // the user.
                    result.success(flow.getStatus());
                    return;
                }
                case "requestNotificationOnly": {
                    PermissionFlow flow = activity.permissionFlow;
                    if (flow == null) {
                        Intrinsics.throwUninitializedPropertyAccessException("permFlow");
                    }

                    // The reply is deferred until PermissionFlow invokes this callback. It is true
                    // only when the "notification" entry equals "granted":
                    // {"notification":"granted"} gives true, while a missing entry gives false.
                    flow.requestNotification(new Function1() {
                        public final void invoke(@NotNull Map st) {
                            Intrinsics.checkNotNullParameter(st, "st");
                            result.success(Intrinsics.areEqual(st.get("notification"), "granted"));
                        }

                        // Entry point that Kotlin's Function1 calls; it casts the argument,
                        // delegates, and returns Unit.
                        public Object invoke(Object value) {
                            this.invoke((Map) value);
                            return Unit.INSTANCE;
                        }
                    });
                    return;
                }
                // Acknowledges the call only; nothing native happens.
                case "flutterReady":
                    result.success(null);
                    return;
                case "requestLocationSuite": {
                    PermissionFlow flow = activity.permissionFlow;
                    if (flow == null) {
                        Intrinsics.throwUninitializedPropertyAccessException("permFlow");
                    }

                    flow.requestLocationSuite(new Function1() {
                        public final void invoke(@NotNull Map st) {
                            Intrinsics.checkNotNullParameter(st, "st");
                            // True only when all four entries pass: notification "granted",
                            // location "always", battery "unrestricted", and dataSaver either
                            // "whitelisted" or "unrestricted". For example, location "always" with
                            // any other battery value gives false.
                            result.success(Intrinsics.areEqual(st.get("notification"), "granted") && Intrinsics.areEqual(st.get("location"), "always") && Intrinsics.areEqual(st.get("battery"), "unrestricted") && (Intrinsics.areEqual(st.get("dataSaver"), "whitelisted") || Intrinsics.areEqual(st.get("dataSaver"), "unrestricted")));
                        }

                        public Object invoke(Object value) {
                            this.invoke((Map) value);
                            return Unit.INSTANCE;
                        }
                    });
                    return;
                }
                case "checkAndRequestOk": {
                    PermissionFlow flow = activity.permissionFlow;
                    if (flow == null) {
                        Intrinsics.throwUninitializedPropertyAccessException("permFlow");
                    }

                    // Unlike the other requests, checkAndRequest also takes an error callback. Its
                    // success test is the same four-way check used by requestLocationSuite.
                    flow.checkAndRequest(new Function1() {
                        public final void invoke(@NotNull Map st) {
                            Intrinsics.checkNotNullParameter(st, "st");
                            result.success(Intrinsics.areEqual(st.get("notification"), "granted") && Intrinsics.areEqual(st.get("location"), "always") && Intrinsics.areEqual(st.get("battery"), "unrestricted") && (Intrinsics.areEqual(st.get("dataSaver"), "whitelisted") || Intrinsics.areEqual(st.get("dataSaver"), "unrestricted")));
                        }

                        public Object invoke(Object value) {
                            this.invoke((Map) value);
                            return Unit.INSTANCE;
                        }
                    }, new Function1() {
                        public final void invoke(@NotNull Throwable e) {
                            Intrinsics.checkNotNullParameter(e, "e");
                            // A Throwable without a message sends null as the error message, under
                            // the fixed code "ERR".
                            result.error("ERR", e.getMessage(), null);
                        }

                        public Object invoke(Object value) {
                            this.invoke((Throwable) value);
                            return Unit.INSTANCE;
                        }
                    });
                    return;
                }
                default:
                    break;
            }
        }

        // Reached only for a null or unknown method name, since every case returns.
        result.notImplemented();
    }

    /**
     * Both methods on the location channel reduce to "Y" when the "location" entry is "always" and
     * "N" otherwise. Any other value, or a missing entry, gives "N".
     */
    public static final void handleLocationPermission(SettingFlutterActivity activity, MethodCall call, final MethodChannel.Result result) {
        Intrinsics.checkNotNullParameter(call, "call");
        Intrinsics.checkNotNullParameter(result, "result");
        String method = call.method;
        PermissionFlow flow;
        if (Intrinsics.areEqual(method, "requestLocationPermission")) {
            flow = activity.permissionFlow;
            if (flow == null) {
                Intrinsics.throwUninitializedPropertyAccessException("permFlow");
            }

            // Requests the whole location suite, but the reply looks only at the location entry.
            // The notification, battery and data-saver states do not change the answer.
            flow.requestLocationSuite(new Function1() {
                public final void invoke(@NotNull Map st) {
                    Intrinsics.checkNotNullParameter(st, "st");
                    result.success(Intrinsics.areEqual(st.get("location"), "always") ? "Y" : "N");
                }

                public Object invoke(Object value) {
                    this.invoke((Map) value);
                    return Unit.INSTANCE;
                }
            });
        } else if (Intrinsics.areEqual(method, "getLocationStatus")) {
            flow = activity.permissionFlow;
            if (flow == null) {
                Intrinsics.throwUninitializedPropertyAccessException("permFlow");
            }

            // Reads the current status without prompting the user and replies immediately.
            result.success(Intrinsics.areEqual(flow.getStatus().get("location"), "always") ? "Y" : "N");
        } else {
            result.notImplemented();
        }

    }

    @Override
    public void configureFlutterEngine(@NotNull FlutterEngine flutterEngine) {
        Intrinsics.checkNotNullParameter(flutterEngine, "flutterEngine");
        // The default engine setup runs first, and the channels are added after it.
        super.configureFlutterEngine(flutterEngine);
        // A fresh PermissionFlow replaces any earlier instance; the handlers read the field at
        // each call, so they see this one.
        this.permissionFlow = new PermissionFlow(this);
        // Captured by the anonymous handlers so that each call reaches the static methods together
        // with this activity.
        SettingFlutterActivity activityReference = this;

        (new MethodChannel(flutterEngine.getDartExecutor().getBinaryMessenger(), "cyvovo/setting_close")).setMethodCallHandler(new MethodChannel.MethodCallHandler() {
                    // Flutter calls these handlers on the platform main thread, so finish() and
                    // permission prompts run on the UI thread.
                    public final void onMethodCall(@NotNull MethodCall call, @NotNull MethodChannel.Result result) {
                        SettingFlutterActivity.handleCloseSetting(activityReference, call, result);
                    }
                }
        );

        (new MethodChannel(flutterEngine.getDartExecutor().getBinaryMessenger(), "cyvovo/webview")).setMethodCallHandler(new MethodChannel.MethodCallHandler() {
                    public final void onMethodCall(@NotNull MethodCall call, @NotNull MethodChannel.Result result) {
                        SettingFlutterActivity.handleWebviewCall(activityReference, call, result);
                    }
                }
        );

        (new MethodChannel(flutterEngine.getDartExecutor().getBinaryMessenger(), "cyvovo/locationPermissions")).setMethodCallHandler(new MethodChannel.MethodCallHandler() {
                    public final void onMethodCall(@NotNull MethodCall call, @NotNull MethodChannel.Result result) {
                        SettingFlutterActivity.handleLocationPermission(activityReference, call, result);
                    }
                }
        );
    }

    @Override
    @NotNull
    public String getInitialRoute() {
        // Flutter opens this route instead of "/", so the Dart side shows the settings page first.
        return "/setting";
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {

        WindowInsetsControllerCompat controller =
                new WindowInsetsControllerCompat(
                        getWindow(),
                        getWindow().getDecorView()
                );

        // Light appearance means dark status-bar and navigation-bar icons; both are set before
        // edge-to-edge is enabled and before super.onCreate.
        controller.setAppearanceLightStatusBars(true);
        controller.setAppearanceLightNavigationBars(true);

        // Lets the window draw behind the system bars.
        EdgeToEdge.enable(this);

        super.onCreate(savedInstanceState);
        this.permissionFlow = new PermissionFlow(this);

        // The most recently added enabled callback handles back first. Callbacks added earlier
        // therefore do not see the press, and back always closes this whole activity.
        this.getOnBackPressedDispatcher().addCallback(this, new OnBackPressedCallback(true) {
            @Override
            public void handleOnBackPressed() {

                SettingFlutterActivity.this.finish();
            }
        });
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        Intrinsics.checkNotNullParameter(permissions, "permissions");
        Intrinsics.checkNotNullParameter(grantResults, "grantResults");
        // The default delivery runs before the flow sees the result.
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        PermissionFlow flow = this.permissionFlow;
        if (flow == null) {
            Intrinsics.throwUninitializedPropertyAccessException("permFlow");
        }

        // Every permission result is handed to PermissionFlow, whatever its request code.
        flow.handlePermissionResult(requestCode, permissions, grantResults);
    }

    @Override
    public void onResume() {
        super.onResume();
        PermissionFlow flow = this.permissionFlow;
        if (flow == null) {
            Intrinsics.throwUninitializedPropertyAccessException("permFlow");
        }

        // Refreshes on every resume, including a return from a system settings page where the user
        // may have changed permissions.
        flow.refresh();
    }

    /**
     * Has no members besides its two constructors.
     */
    public static final class Companion {
        public Companion() {
        }

        public Companion(@Nullable DefaultConstructorMarker marker) {
            this();
        }
    }
}

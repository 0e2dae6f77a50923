/*
 * Splash screen that asks the server for a version check, then either shows a dialog or moves on
 * to MainActivity. onCreate records the start time and runs a RequestTask. Its success callback
 * asks buildVersionDialog for a dialog; a null builder means there is nothing to show, so
 * openMainAfterDelay opens MainActivity once at least one second has passed since onCreate.
 * Failures go to showNetworkError, whose dialog ends the process. The Handler for the delay is
 * created lazily through HandlerFactory and then reused.
 */
package com.cyvovo.neweastarjet.component.activity;

import android.app.AlertDialog;
import android.app.AlertDialog.Builder;
import android.content.Context;
import android.content.DialogInterface;
import android.content.DialogInterface.OnClickListener;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;

import kotlin.Lazy;
import kotlin.LazyKt;
import kotlin.Unit;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.PropertyReference1Impl;
import kotlin.jvm.internal.Reflection;
import kotlin.reflect.KProperty;

import com.cyvovo.cyvovo.R;
import com.cyvovo.neweastarjet.api.task.RequestTask;
import com.cyvovo.neweastarjet.base.BaseActivity;
import com.cyvovo.neweastarjet.network.model.VersionCheckRequest;
import com.cyvovo.neweastarjet.network.model.VersionCheckResponse;
import com.cyvovo.neweastarjet.util.ToastUtils;
import com.cyvovo.neweastarjet.util.ViewUtils;

import common.AppLog;
import util.AppUtil;

/**
 * 인트로 화면을 보여준다.
 */
final public class IntroActivity extends BaseActivity {

    /**
     * Wall-clock time of onCreate; openMainAfterDelay subtracts it to keep the intro visible for
     * at least 1000 ms.
     */
    private long startTime = 0;
    private final Lazy handlerLazy = LazyKt.lazy(HandlerFactory.INSTANCE);

    private Handler getHandler() {
        return (Handler) handlerLazy.getValue();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        startTime = System.currentTimeMillis();

        setContentView(R.layout.activity_intro);

        // the third argument is left to its default (mask 2)
        ToastUtils.showToast(this, "TestServer!", 0, 2, null);
        requestVersionCheck();
    }

    private void requestVersionCheck() {
        new RequestTask<VersionCheckResponse>(
                new VersionCheckRequest(),
                Reflection.getOrCreateKotlinClass(VersionCheckResponse.class),
                new Function1<VersionCheckResponse, Unit>() {
                    @Override
                    public Unit invoke(VersionCheckResponse response) {
                        Builder builder = buildVersionDialog(response);
                        AlertDialog alertDialog = null;
                        if (builder != null) {
                            alertDialog = ViewUtils.createDialog(builder);
                        }
                        // A null builder means no dialog is needed, so the flow goes on to
                        // MainActivity. If the activity is already finishing, a built dialog is
                        // dropped and nothing else happens.
                        if (alertDialog == null) {
                            openMainAfterDelay();
                        } else if (!isFinishing()) {
                            alertDialog.show();
                        }
                        return Unit.INSTANCE;
                    }
                }, new Function1<Exception, Unit>() {
            @Override
            public Unit invoke(Exception exc) {
                showNetworkError(exc);
                return Unit.INSTANCE;
            }
        }).execute();
    }

    /**
     * Chooses the dialog by priority. isFinish() wins and gives a single exit button. Otherwise,
     * no update needed returns null. Otherwise it builds an update prompt whose negative button is
     * exit when isUpdate() is true, or a cancel that continues to MainActivity.
     */
    private Builder buildVersionDialog(VersionCheckResponse versionCheckResponse) {
        if (versionCheckResponse.isFinish()) {
            return new Builder(this)
                    .setTitle(R.string.app_name)
                    .setMessage(versionCheckResponse.message())
                    .setPositiveButton(R.string.exit, ExitPositiveListener.INSTANCE);
        }
        if (!versionCheckResponse.isUpdateNeed(this)) {
            return null;
        }
        Builder builder = new Builder(this)
                .setTitle(R.string.app_name)
                .setMessage(versionCheckResponse.message())
                .setPositiveButton(R.string.version_update,
                        new OnClickListener() {
                            @Override
                            public final void onClick(DialogInterface dialogInterface, int i) {
                                // ViewUtils.setStoreLink fills the empty intent for this package
                                // name before it is started, and System.exit ends the process
                                // right after startActivity.
                                Intent intent = new Intent();
                                ViewUtils.setStoreLink(intent, getPackageName());
                                startActivity(intent);
                                System.exit(0);
                            }
                        });
        return versionCheckResponse.isUpdate()
                ? builder.setNegativeButton(R.string.exit, ExitNegativeListener.INSTANCE)
                : builder.setNegativeButton(R.string.version_update_cancel,
                new OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialogInterface, int i) {
                        openMainAfterDelay();
                    }
                });
    }

    /**
     * Logs the exception if there is one, then shows a dialog whose button and cancel both end the
     * process; nothing is shown once the activity is finishing.
     */
    private void showNetworkError(Exception exc) {
        if (exc != null) {
            AppLog.INSTANCE.error("exception", exc);
        }
        Builder builder = new Builder(this)
                .setTitle(R.string.network_error_title)
                .setMessage(R.string.network_error_message)
                .setPositiveButton(R.string.network_error_button, ExitButtonListener.INSTANCE)
                .setOnCancelListener(ExitCancelListener.INSTANCE);
        if (isFinishing()) {
            return;
        }
        AppUtil.showDialog(builder);
    }

    private void openMainAfterDelay() {
        // Remaining wait, clamped at zero. For example, a response 300 ms after onCreate gives
        // 1000 - 300 = 700 ms, and one after 1500 ms gives max(0, -500) = 0.
        long delay = Math.max(0, 1000 - (System.currentTimeMillis() - startTime));
        getHandler().postDelayed(new Runnable() {
            @Override
            public final void run() {
                // The user may have left the intro meanwhile.
                if (isFinishing()) {
                    return;
                }
                Intent intent = new Intent(IntroActivity.this, MainActivity.class);
                startActivity(intent);
                // finish removes the intro from the back stack, so Back from MainActivity does not
                // return here.
                finish();
            }
        }, delay);
    }

    /**
     * Holds one entry for the handler property.
     */
    static final KProperty[] properties;
    public static final Companion Companion;

    static {
        // Kotlin delegated-property metadata: one KProperty for the handler property and its
        // getter signature, registered through Reflection.property1 and kept at index 0.
        KProperty[] delegatedProperties = new KProperty[1];
        PropertyReference1Impl handlerReference = new PropertyReference1Impl(Reflection.getOrCreateKotlinClass(IntroActivity.class), "handler", "getHandler()Landroid/os/Handler;");
        Reflection.property1(handlerReference);
        delegatedProperties[0] = handlerReference;
        properties = delegatedProperties;
        Companion = new Companion(null);
    }

    public static final class Companion {
        private Companion() {
        }

        public Companion(kotlin.jvm.internal.DefaultConstructorMarker marker) {
            this();
        }

        /**
         * Same target as newIntent, with flags that reuse an existing IntroActivity on top of its
         * task and clear activities above it, or start a new task when needed.
         */
        public final Intent newTopIntent(Context context) {
            return newIntent(context).addFlags(
                    Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        }

        public final Intent newIntent(Context context) {
            return new Intent(context, IntroActivity.class);
        }
    }
}

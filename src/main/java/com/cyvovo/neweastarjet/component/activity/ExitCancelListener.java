/*
 * Cancel listener that ends the process with status 0 when IntroActivity's network-error dialog is
 * dismissed without pressing a button.
 */
package com.cyvovo.neweastarjet.component.activity;

import android.content.DialogInterface;

final class ExitCancelListener implements DialogInterface.OnCancelListener {
    public static final ExitCancelListener INSTANCE = new ExitCancelListener();

    @Override
    public final void onCancel(DialogInterface dialogInterface) {
        System.exit(0);
    }
}

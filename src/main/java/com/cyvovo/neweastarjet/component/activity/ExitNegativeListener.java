/*
 * Click listener that ends the process with status 0; IntroActivity uses it as the exit button
 * when isUpdate() is true.
 */
package com.cyvovo.neweastarjet.component.activity;

import android.content.DialogInterface;

final class ExitNegativeListener implements DialogInterface.OnClickListener {
    public static final ExitNegativeListener INSTANCE = new ExitNegativeListener();

    @Override
    public final void onClick(DialogInterface dialogInterface, int i) {
        System.exit(0);
    }
}

/*
 * Stateless click listener whose single INSTANCE ends the process with status 0; IntroActivity
 * uses it for the network-error button.
 */
package com.cyvovo.neweastarjet.component.activity;

import android.content.DialogInterface;

final class ExitButtonListener implements DialogInterface.OnClickListener {
    public static final ExitButtonListener INSTANCE = new ExitButtonListener();

    @Override
    public final void onClick(DialogInterface dialogInterface, int i) {
        System.exit(0);
    }
}

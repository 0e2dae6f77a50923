/*
 * Click listener that ends the process with status 0; it is the only button on IntroActivity's
 * dialog for an isFinish() response.
 */
package com.cyvovo.neweastarjet.component.activity;

import android.content.DialogInterface;

final class ExitPositiveListener implements DialogInterface.OnClickListener {
    public static final ExitPositiveListener INSTANCE = new ExitPositiveListener();

    @Override
    public final void onClick(DialogInterface dialogInterface, int i) {
        System.exit(0);
    }
}

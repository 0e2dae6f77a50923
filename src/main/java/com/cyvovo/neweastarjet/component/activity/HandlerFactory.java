package com.cyvovo.neweastarjet.component.activity;

import android.os.Handler;

import kotlin.jvm.functions.Function0;
import kotlin.jvm.internal.Lambda;

/**
 * Supplies IntroActivity's Handler. Each invoke() call returns a new Handler.
 */
final class HandlerFactory extends Lambda<Handler> implements Function0<Handler> {
    public static final HandlerFactory INSTANCE = new HandlerFactory();

    HandlerFactory() {
        super(0);
    }

    @Override
    public final Handler invoke() {
        return new Handler();
    }
}

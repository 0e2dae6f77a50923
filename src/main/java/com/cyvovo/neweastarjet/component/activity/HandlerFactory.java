package com.cyvovo.neweastarjet.component.activity;

import android.os.Handler;

import c.q.c.a_2;
import c.q.d.g;

/**
 * Supplies IntroActivity's Handler. Each d() call returns a new Handler.
 */
final class HandlerFactory extends g<Handler> implements a_2<Handler> {
    public static final HandlerFactory INSTANCE = new HandlerFactory();

    HandlerFactory() {
        super(0);
    }

    @Override
    public final Handler d() {
        return new Handler();
    }
}

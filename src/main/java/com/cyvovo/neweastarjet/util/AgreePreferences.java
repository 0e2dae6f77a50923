/*
 * Wraps one SharedPreferences file that holds the push consent, the marketing consent and a
 * first-launch flag, shared through the single instance from Companion.getInstance. Every getter
 * and setter reads the field that init sets, so init has to run first.
 */
package com.cyvovo.neweastarjet.util;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * The older screens' consent store: push and marketing agreements and the first-launch flag.
 * init runs from the Application before any screen reads it.
 */
public final class AgreePreferences {

    public static final Companion Companion = new Companion();
    private static final AgreePreferences instance = new AgreePreferences();

    private static final String NAME = "agree_preferences";
    private static final String KEY_PUSH_AGREE = "push_agree";
    private static final String KEY_MARKETING_AGREE = "marketing_agree";
    private static final String KEY_FIRST_LAUNCH = "first_launch";

    /**
     * Null until init runs, so any getter or setter called before then throws
     * NullPointerException.
     */
    private SharedPreferences preferences;

    private AgreePreferences() {
    }

    public final void init(Context context) {
        preferences = context.getSharedPreferences(NAME, Context.MODE_PRIVATE);
    }

    public final boolean isPushAgree() {
        // A consent that was never stored reads as false.
        return preferences.getBoolean(KEY_PUSH_AGREE, false);
    }

    public final void setPushAgree(boolean agree) {
        // apply writes to disk asynchronously, but getters see the new value at once.
        preferences.edit().putBoolean(KEY_PUSH_AGREE, agree).apply();
    }

    public final boolean isMarketingAgree() {
        return preferences.getBoolean(KEY_MARKETING_AGREE, false);
    }

    public final void setMarketingAgree(boolean agree) {
        preferences.edit().putBoolean(KEY_MARKETING_AGREE, agree).apply();
    }

    public final boolean isFirstLaunch() {
        // Defaults to true, so the app counts as on its first launch until setFirstLaunch(false)
        // is stored.
        return preferences.getBoolean(KEY_FIRST_LAUNCH, true);
    }

    public final void setFirstLaunch(boolean firstLaunch) {
        preferences.edit().putBoolean(KEY_FIRST_LAUNCH, firstLaunch).apply();
    }

    public static final class Companion {
        private Companion() {
        }

        public final AgreePreferences getInstance() {
            return instance;
        }
    }
}

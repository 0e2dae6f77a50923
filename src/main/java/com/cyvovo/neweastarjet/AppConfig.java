/*
 * Holds the one fixed server environment, REAL, that the older screens read, reachable through
 * INSTANCE or through Companion, which forwards to INSTANCE.
 */
package com.cyvovo.neweastarjet;

import com.cyvovo.neweastarjet.config.Environment;

/**
 * The environment the older screens run against.
 */
public final class AppConfig {

    public static final AppConfig INSTANCE = new AppConfig();
    public static final Companion Companion = new Companion();

    /**
     * Set once and never changed, so every caller gets REAL.
     */
    private final Environment environment = Environment.REAL;

    private AppConfig() {
    }

    public final Environment getEnvironment() {
        return environment;
    }

    public static final class Companion {
        private Companion() {
        }

        public final Environment getEnvironment() {
            return INSTANCE.getEnvironment();
        }
    }
}

package com.cyvovo.neweastarjet.config;

/**
 * Servers the older screens run against. Each home URL can be pointed elsewhere by its system
 * property.
 */
public enum Environment {
    REAL("cyvovo.home.url", "https://m.airline.example/"),
    TEST("cyvovo.test.url", "https://mtest.airline.example/");

    private final String property;
    private final String url;

    Environment(String property, String url) {
        this.property = property;
        this.url = url;
    }

    public final String getUrl() {
        return System.getProperty(property, url);
    }
}

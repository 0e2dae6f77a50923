package com.cyvovo.neweastarjet.network.model;

import com.cyvovo.neweastarjet.AppConfig;
import com.cyvovo.neweastarjet.config.Environment;

import java.util.HashMap;

final public class VersionCheckRequest extends BaseRequest {

    /**
     * Shadows the never-set base field; getParam returns this empty map.
     */
    private final HashMap<String, String> param;

    public VersionCheckRequest() {
        param = new HashMap<>();
    }

    @Override
    public HashMap<String, String> getParam() {
        return param;
    }

    @Override
    public String getUrl() {
        // Read on each call, so the URL tracks the current environment; the system property
        // cyvovo.version.url points it elsewhere.
        return System.getProperty("cyvovo.version.url", AppConfig.INSTANCE.getEnvironment() == Environment.TEST ?
                "https://static.airline.example/notice/maintenance_notice_And_Test.html"
                : "https://static.airline.example/notice/maintenance_notice_And.html");
    }
}

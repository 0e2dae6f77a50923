/*
 * Base type for request models, holding the parameter map and URL that subclasses expose by
 * overriding the getters.
 */
package com.cyvovo.neweastarjet.network.model;

import java.util.HashMap;

public class BaseRequest {

    private HashMap<String, String> param;
    private final String url;

    public BaseRequest() {
        url = "";
    }

    public HashMap<String, String> getParam() {
        return param;
    }

    public String getUrl() {
        return url;
    }
}

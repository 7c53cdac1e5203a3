/*
 * Keeps parameters in a LinkedHashMap, so iteration follows the order in which keys were first
 * put. Putting a key again replaces its value but keeps its place.
 */
package com.soldevel.passport.xdsdk.helper.http;

import java.util.LinkedHashMap;
import java.util.Map;

public class RequestParams {
    private final Map<String, String> params = new LinkedHashMap<String, String>();

    public void put(String key, String value) {
        params.put(key, value);
    }
}

/*
 * Returns an empty mutable HashMap, so callers can add entries without changing another request's
 * headers.
 */
package com.renletra.tronsmart.http.proxy;

import java.util.HashMap;
import java.util.Map;

/**
 * Headers sent with every request; a new map on each call.
 */
public class HttpHead {
    public static Map<String, String> getHead() {
        return new HashMap<>();
    }
}

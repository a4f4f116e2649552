/*
 * Holds one error record's error text, method and attributes while it travels from Hudlogger to
 * the handler thread.
 */
package com.elritec.jarvis.logging.sumo.internal;

import java.util.HashMap;
import java.util.Map;

/**
 * Wrapper class for error log params.
 */
class ErrorLogParams {

    private final String mError;
    private final String mMethod;
    private final Map<String, Object> mAttributes;

    ErrorLogParams(String error, String method, Map<String, Object> attributes) {
        mError = error;
        mMethod = method;
        // Takes a private mutable copy, or an empty map when null, so the handler can add keys
        // through getAttributes without touching the caller's map.
        if (null == attributes) {
            mAttributes = new HashMap<>();
        } else {
            mAttributes = new HashMap<>(attributes);
        }
    }

    public Map<String, Object> getAttributes() {
        return mAttributes;
    }

    public String getError() {
        return mError;
    }

    public String getMethod() {
        return mMethod;
    }
}

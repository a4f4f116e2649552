/*
 * Bundles a function name, an operation name and an attribute map, kept as final fields and
 * exposed through getters.
 */
package com.elritec.jarvis.logging.sumo.internal;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.util.HashMap;
import java.util.Map;

class UsageLogParams {

    private final String mFunction;
    private final String mOperation;
    private final Map<String, Object> mAttributes;

    UsageLogParams(@NonNull String function, @NonNull String operation,
                   @Nullable Map<String, Object> attributes) {
        mFunction = function;
        mOperation = operation;
        // A null map becomes an empty one, and a given map is copied, so later edits to the
        // caller's map don't show here; getAttributes returns this copy itself, so callers can
        // still change it.
        if (attributes == null) {
            mAttributes = new HashMap<>();
        } else {
            mAttributes = new HashMap<>(attributes);
        }
    }

    public Map<String, Object> getAttributes() {
        return mAttributes;
    }

    public String getFunction() {
        return mFunction;
    }

    public String getOperation() {
        return mOperation;
    }
}

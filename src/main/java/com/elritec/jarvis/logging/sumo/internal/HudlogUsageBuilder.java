/*
 * Collects a function, an operation and optional attributes, then hands them to
 * Logger.internalUsageLog when log() is called. log() checks func and op first and throws
 * NullPointerException with the matching message when either is null. attributes stays null unless
 * message or attributes is called.
 */
package com.elritec.jarvis.logging.sumo.internal;

import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableMap;
import com.elritec.jarvis.logging.sumo.LogUsageBuilder;
import com.elritec.jarvis.logging.sumo.Logger;

import java.util.HashMap;
import java.util.Map;

/**
 * Implementation of the usage builder.
 */
class HudlogUsageBuilder implements LogUsageBuilder {

    static final String MSG_NULL_FUNC = "A Function must be provided in logUsage. See the func() method.";
    static final String MSG_NULL_OP = "An Operation must be provided in logUsage. See the op() method.";

    private final String func;
    private final String op;
    private Map<String, Object> attributes;

    private static final String KEY_MESSAGE = "message";

    private final Logger logger;

    HudlogUsageBuilder(final Logger logger, final String func, final String op) {
        this.func = func;
        this.op = op;
        this.logger = logger;
    }

    @Override
    public LogUsageBuilder message(final String message) {
        // ImmutableMap.of rejects a null message with NullPointerException. Copying into a HashMap
        // makes the map mutable. Calling message and attributes replaces whichever map the other
        // one set.
        return attributes(new HashMap<String, Object>(ImmutableMap.<String, Object>of(KEY_MESSAGE, message)));
    }

    @Override
    public void log() {
        Preconditions.checkNotNull(func, MSG_NULL_FUNC);
        Preconditions.checkNotNull(op, MSG_NULL_OP);
        logger.internalUsageLog(func, op, attributes);
    }

    @Override
    public LogUsageBuilder attributes(final Map<String, Object> attributes) {
        // Stored without copying, so the caller's own map is passed on as is.
        this.attributes = attributes;
        return this;
    }

}

/*
 * Carries the level letter and message for one general log record queued to the handler thread.
 * Equality and hashing cover both fields and are null-safe through Guava's Objects helpers.
 */
package com.elritec.jarvis.logging.sumo.internal;

import com.google.common.base.MoreObjects;
import com.google.common.base.Objects;

/**
 * Wrapper class for general log params.
 */
class GeneralLogParams {

    private String severity;
    private String message;

    GeneralLogParams(String severity, String message) {
        this.severity = severity;
        this.message = message;
    }

    @Override
    public int hashCode() {
        return Objects.hashCode(severity, message);
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        // Uses a getClass comparison, so an instance of a subclass is never equal to this one.
        if (obj == null || getClass() != obj.getClass()) {
            return false;
        }
        GeneralLogParams that = (GeneralLogParams)obj;

        // The double negation reduces to requiring that severity and message are both equal.
        return !(!Objects.equal(severity, that.severity) ||
                !Objects.equal(message, that.message));
    }

    @Override
    public String toString() {
        return MoreObjects.toStringHelper(this)
                .add("severity", severity)
                .add("message", message)
                .toString();
    }

    String getMessage() {
        return message;
    }

    String getSeverity() {
        return severity;
    }
}

package com.elritec.jarvis.logging.sumo;

import java.util.Date;

/**
 * One log entry. toString() gives the single line written to the log file.
 */
public class Log {

    public String error;
    public String method;
    public String function;
    public String operation;
    public String message;
    public String userId;
    public String app;
    public String platform;
    /** Attributes as formatted by LogStringFormatter. */
    public String attributes;
    public ErrorLevel errorLevel;
    public Date timeStamp;
    public boolean audit;

    public enum ErrorLevel {
        Error, Warning, Info;

        /**
         * Accepts a level name or its first letter ("E", "W", "I"), ignoring case.
         */
        public static ErrorLevel fromString(String value) {
            for (ErrorLevel level : values()) {
                if (level.name().equalsIgnoreCase(value) || level.name().substring(0, 1).equalsIgnoreCase(value)) {
                    return level;
                }
            }
            throw new IllegalArgumentException("Unknown error level: " + value);
        }
    }

    public enum CoreFunctions implements Function {
        Trace
    }

    public enum CoreOperations implements Operation {
        User
    }

    /**
     * "Key=value" pairs separated by ", "; null fields are left out.
     */
    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder();
        append(sb, "ErrorLevel", errorLevel);
        append(sb, "TimeStamp", timeStamp);
        append(sb, "Audit", audit);
        append(sb, "App", app);
        append(sb, "Platform", platform);
        append(sb, "UserId", userId);
        append(sb, "Function", function);
        append(sb, "Operation", operation);
        append(sb, "Error", error);
        append(sb, "Method", method);
        append(sb, "Message", message);
        append(sb, "Attributes", attributes);
        return sb.toString();
    }

    private static void append(StringBuilder sb, String key, Object value) {
        if (value == null) {
            return;
        }
        if (sb.length() > 0) {
            sb.append(", ");
        }
        sb.append(key).append('=').append(value);
    }
}

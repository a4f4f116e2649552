/*
 * Builds Log records of three kinds: error, info (usage) and general. Each factory fills the
 * shared fields (user, app, platform and the formatted attribute string) through createLogCommon,
 * then sets its own fields and an error level. Only error records get the timeStamp field, but all
 * three kinds get a Timestamp attribute.
 */
package com.elritec.jarvis.logging.sumo.internal;

import com.elritec.jarvis.logging.sumo.Log;

import java.util.Date;
import java.util.Map;

class LogCreator {

    private static final String TIMESTAMP = "Timestamp";

    private final LogStringFormatter mLogStringFormatter;

    LogCreator(LogStringFormatter logStringFormatter) {
        mLogStringFormatter = logStringFormatter;
    }

    Log newErrorLog(String error, String method, String userId, String app, String platform, Map<String, Object> attributes) {
        Log log = createLogCommon(userId, app, platform, attributes);

        log.error = error;
        log.method = method;
        log.errorLevel = Log.ErrorLevel.Error;
        log.timeStamp = new Date();

        return log;
    }

    Log newInfoLog(String function, String operation, String userId, String app, String platform, Map<String, Object> attributes) {
        Log log = createLogCommon(userId, app, platform, attributes);

        log.function = function;
        log.operation = operation;
        log.errorLevel = Log.ErrorLevel.Info;

        return log;
    }

    Log newGeneralLog(String severity, String message, String userId, String app, String platform, Map<String, Object> extraDeviceDetails) {
        Log log = createLogCommon(userId, app, platform, extraDeviceDetails);

        // From Hudlogger the severity is I, W or E, since v and d never queue for Sumo; the
        // mapping itself is defined by Log.ErrorLevel.
        log.errorLevel = Log.ErrorLevel.fromString(severity);
        log.message = message;

        return log;
    }

    private Log createLogCommon(String userId, String app, String platform, Map<String, Object> deviceDetails) {
        Log log = new Log();
        log.userId = userId;
        log.app = app;
        log.platform = platform;

        // Add a timestamp to the attributes.
        deviceDetails.put(TIMESTAMP, new Date().toString());

        // Formatted only after the timestamp is added, so the string includes it.
        log.attributes = mLogStringFormatter.format(deviceDetails);

        return log;
    }
}

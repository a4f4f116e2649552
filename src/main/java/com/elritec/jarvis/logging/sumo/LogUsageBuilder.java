package com.elritec.jarvis.logging.sumo;

import java.util.Map;

/**
 * Collects the attributes of one usage log; log() queues it.
 */
public interface LogUsageBuilder {

    LogUsageBuilder message(String message);

    LogUsageBuilder attributes(Map<String, Object> attributes);

    void log();
}

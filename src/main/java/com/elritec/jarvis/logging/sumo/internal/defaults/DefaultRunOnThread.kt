/*
 * Memberless implementation of the LoggingRunOnThread marker; it adds no behavior.
 */
package com.elritec.jarvis.logging.sumo.internal.defaults

import com.elritec.jarvis.logging.sumo.interfaces.LoggingRunOnThread

class DefaultRunOnThread : LoggingRunOnThread

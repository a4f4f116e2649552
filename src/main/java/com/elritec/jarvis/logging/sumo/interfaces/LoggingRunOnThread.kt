/*
 * Marker interface without members; Logger exposes it through getRunOnThread and setRunOnThread.
 */
package com.elritec.jarvis.logging.sumo.interfaces

interface LoggingRunOnThread

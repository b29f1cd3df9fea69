/*
 * Handles a thread's uncaught throwable by logging it with the thread name, then exiting with
 * status 1.
 */
package io.ralraro.core.utilities

import io.ralraro.core.log.consoleLog

class UncaughtExceptionHandler : Thread.UncaughtExceptionHandler {
    override fun uncaughtException(thread: Thread, e: Throwable) {
        consoleLog(e, "An unexpected error occurred in thread ${thread.name}:")
        SystemExit.exitWith(1)
    }
}

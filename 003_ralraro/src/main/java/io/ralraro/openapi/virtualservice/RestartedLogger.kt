/*
 * Prints a console notice that the named virtual service restarted; invoking the instance does the
 * same.
 */
package io.ralraro.openapi.virtualservice

import io.ralraro.core.log.consoleLog

internal class RestartedLogger(val serviceName: String) : () -> Unit {
    fun logRestarted() {
        consoleLog("Virtual service restarted for '$serviceName'")
    }

    override fun invoke() {
        logRestarted()
    }
}

/*
 * Reports a failed virtual service restart to the console, passing the Throwable along with a
 * message naming the service. Invoking the instance runs it.
 */
package io.ralraro.openapi.virtualservice

import io.ralraro.core.log.consoleLog

internal class RestartFailureLogger(
    val error: Throwable,
    val serviceName: String
) : () -> Unit {
    fun logRestartFailure() {
        consoleLog(
            error,
            "Virtual service restart failed for '$serviceName'. No requests could be served with proper responses until the relevant issue is fixed."
        )
    }

    override fun invoke() {
        logRestartFailure()
    }
}

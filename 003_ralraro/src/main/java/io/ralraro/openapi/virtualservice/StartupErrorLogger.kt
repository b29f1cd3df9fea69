/*
 * Deferred logging action for a failed virtual service build of one spec. When invoked, it logs
 * the captured throwable along with the spec id.
 */
package io.ralraro.openapi.virtualservice

import io.ralraro.core.log.consoleLog

internal class StartupErrorLogger(
    private val e: Throwable,
    private val specId: String
) : () -> Unit {
    override fun invoke() {
        consoleLog(
            e,
            "Error while creating virtual service for the spec: $specId. No requests could be served with proper responses until the relevant issue is fixed. Registering an empty virtual service."
        )
    }
}

/*
 * Answers health probes with a fixed JSON status on one GET route. isHealthCheckRequest matches
 * the same method and path, so other handling can recognise such requests.
 */
package io.ralraro.core.route.modules

import io.ktor.http.ContentType
import io.ktor.server.application.Application
import io.ktor.server.application.call
import io.ktor.server.response.respondText
import io.ktor.server.routing.get
import io.ktor.server.routing.routing
import io.ralraro.core.HttpRequest

/** The health check of a running stub: GET /actuator/health answers {"status":"UP"}. */
class HealthCheckModule {
    companion object {
        private const val HEALTH_CHECK_PATH = "/actuator/health"

        /**
         * Both checks are exact and case-sensitive, so "get" or "/actuator/health/" does not
         * count.
         */
        fun isHealthCheckRequest(request: HttpRequest): Boolean =
            request.method == "GET" && request.path == HEALTH_CHECK_PATH

        fun Application.configureHealthCheckModule() {
            routing {
                get(HEALTH_CHECK_PATH) {
                    call.respondText("{\"status\":\"UP\"}", ContentType.Application.Json)
                }
            }
        }
    }
}

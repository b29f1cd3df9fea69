/*
 * Wraps a fixed pattern and scenario in a function object that turns an error message into a
 * response, built by the shared bad-request helper but with status 404.
 */
package io.ralraro.openapi.virtualservice

import io.ktor.http.HttpStatusCode
import io.ralraro.core.HttpResponse
import io.ralraro.core.Scenario
import io.ralraro.core.pattern.Pattern
import io.ralraro.openapi.virtualservice.StubResponseResolver.ResponseHelpers

internal class NotFoundResponseBuilder(
    private val pattern: Pattern,
    private val scenario: Scenario
) : (String) -> HttpResponse {
    override fun invoke(errorMessage: String): HttpResponse {
        return ResponseHelpers.createBadRequestResponse(
            pattern,
            scenario,
            errorMessage,
            HttpStatusCode.NotFound.value
        )
    }
}

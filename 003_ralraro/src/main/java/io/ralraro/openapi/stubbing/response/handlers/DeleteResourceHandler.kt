/*
 * Handles DELETE calls against the stub's stored resources. It first rejects a scenario whose path
 * has no segments. When the pattern's last segment is a literal and the request has no query
 * params, it removes the stored collection named by the request's last segment. In every other
 * case it only checks that a matching resource exists. On success the scenario's prepared response
 * is returned unchanged.
 */
package io.ralraro.openapi.stubbing.response.handlers

import io.ralraro.core.HttpRequest
import io.ralraro.core.HttpResponse
import io.ralraro.core.Scenario
import io.ralraro.core.pattern.ExactValuePattern
import io.ralraro.core.value.StringValue
import io.ralraro.openapi.virtualservice.StubContext
import io.ralraro.openapi.virtualservice.StubResponseResolver.ResponseHelpers
import io.ralraro.stub.ResponseDetails

class DeleteResourceHandler(context: StubContext) : BaseResponseHandler(context) {
    override fun respond(
        request: HttpRequest,
        scenario: Scenario,
        response: HttpResponse,
        details: ResponseDetails,
        alternativeDetails: ResponseDetails?,
        onFailure: (String) -> HttpResponse
    ): HttpResponse {
        val pathPattern = scenario.httpRequestPattern.httpPathPattern
        // A pattern whose path splits into no segments gets this message as its body, passed
        // through withOnlyKeys with an empty key set.
        if (ResponseHelpers.splitPath(pathPattern?.path).isEmpty()) {
            return ResponseHelpers.withOnlyKeys(
                response,
                StringValue("Invalid request: No path segments found in the request."),
                emptySet()
            )
        }

        // Query params and path params share one map, and path params win on a duplicate key
        // because the right-hand side of Kotlin's map plus overrides the left.
        val pathParams = request.queryParams.asValueMap() + ResponseHelpers.extractPathParams(request, scenario)
        // A pattern with no segment patterns returns the response without touching stored state.
        val lastPath = pathPattern?.pathSegmentPatterns?.lastOrNull() ?: return response

        when {
            lastPath.pattern is ExactValuePattern -> {
                if (request.queryParams.isNotEmpty()) {
                    // With query params the lookup only tests for a match on the collection key,
                    // such as "/orders" when the request ends in orders; nothing is deleted.
                    if (!stubContext().hasResource("/" + ResponseHelpers.splitPath(request.path).last(), pathParams)) {
                        return onFailure("No responses found for the given variables in the request: $pathParams")
                    }
                } else {
                    stubContext().deleteResource("/" + ResponseHelpers.splitPath(request.path).last())
                }
            }

            else -> {
                // A variable last segment, as in /orders/{id}, is looked up under the parent path
                // with the merged params; this branch deletes nothing.
                val parentPath = ResponseHelpers.getParentPath(request)
                if (!stubContext().hasResource(parentPath, pathParams)) {
                    return onFailure("Resource not found for the given variables in the request: $pathParams")
                }
            }
        }
        return response
    }
}

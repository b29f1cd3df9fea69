/*
 * Lets a request through with its prepared response only when the ExampleStore, which other
 * handlers share, holds a record matching the request's parameters. A request that neither targets
 * a single resource nor carries query parameters resets that collection in the store.
 */
package io.ralraro.openapi.examples

import io.ralraro.core.HttpRequest
import io.ralraro.core.HttpResponse
import io.ralraro.core.Scenario
import io.ralraro.core.value.StringValue

class ResourceRequestHandler(private val stubStore: ExampleStore) {
    fun handleRequest(
        request: HttpRequest,
        scenario: Scenario,
        response: HttpResponse,
        errorResponse: (String) -> HttpResponse
    ): HttpResponse {
        val httpPathPattern = scenario.httpRequestPattern.httpPathPattern
        val segments = helpers.splitPath(httpPathPattern?.path)
        if (segments.isEmpty()) return helpers.removeUnknownKeys(response, StringValue("Invalid request: No path segments found in the request."), emptySet())

        // Query and path parameters are merged, and a path parameter overrides a query parameter
        // with the same name.
        val allParams = request.queryParams.asValueMap() + helpers.extractPathParams(request, scenario)
        // The case is chosen from the scenario's path pattern, not the request path. For example,
        // a pattern ending in a parameter segment, like an order id, leads to a lookup under the
        // request's parent path.
        val hasPathParam = helpers.isPathParamSegment(segments.last())
        when {
            hasPathParam -> {
                val path = helpers.getParentPath(request)
                val hasExample = stubStore.exists(path, allParams)
                if (hasExample.not()) return errorResponse("Resource not found for the given variables in the request: $allParams")
            }
            request.queryParams.isNotEmpty() -> {
                // For example, a request to /shop/orders?status=open is checked under the key
                // "/orders".
                val path = "/" + helpers.splitPath(request.path).last()
                val hasResponse = stubStore.exists(path, allParams)
                if (hasResponse.not()) return errorResponse("No responses found for the given variables in the request: $allParams")
            }
            // A plain collection request without filters resets the collection's state
            else -> stubStore.reset("/${helpers.splitPath(request.path).last()}")
        }
        // When every check passes, the given response is returned unchanged.
        return response
    }
}

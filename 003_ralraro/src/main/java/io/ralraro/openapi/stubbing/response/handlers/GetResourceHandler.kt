/*
 * Serves GET calls from the stub's stored state. Each request is routed either to a collection
 * listing or to a single-resource lookup. Collection answers come from findAll on the key built
 * from the request's last segment. Single-resource answers generate a fresh body from the success
 * schema and lay the cached resource's values over it. Both paths keep only the fields that the
 * query's attribute selection makes mandatory.
 */
package io.ralraro.openapi.stubbing.response.handlers

import io.ralraro.core.HttpRequest
import io.ralraro.core.HttpResponse
import io.ralraro.core.JSONObjectResolver
import io.ralraro.core.Scenario
import io.ralraro.core.pattern.ExactValuePattern
import io.ralraro.core.value.Value
import io.ralraro.openapi.virtualservice.StubContext
import io.ralraro.openapi.virtualservice.StubResponseResolver.ResponseHelpers
import io.ralraro.stub.ResponseDetails

class GetResourceHandler(context: StubContext) : BaseResponseHandler(context) {
    override fun respond(
        request: HttpRequest,
        scenario: Scenario,
        response: HttpResponse,
        details: ResponseDetails,
        alternativeDetails: ResponseDetails?,
        onFailure: (String) -> HttpResponse
    ): HttpResponse {
        return if (request.isCollectionGetRequest(scenario)) {
            respondWithCollection(request, response, scenario, onFailure)
        } else {
            // respondWithResource yields null only when no success JSON schema exists, so that
            // case falls through to this generic failure.
            respondWithResource(request, response, scenario, details, onFailure)
                ?: onFailure("No response found for the request: $request")
        }
    }

    // A GET is served from the collection when the path has one segment or the pattern ends in a literal segment
    fun HttpRequest.isCollectionGetRequest(scenario: Scenario): Boolean {
        // Non-GET methods never count as collection reads.
        if (this.method != "GET") return false
        val pathPattern = scenario.httpRequestPattern.httpPathPattern
        val mainSegmentCount = ResponseHelpers.splitPath(this.path).size
        val segments = ResponseHelpers.splitPath(pathPattern?.path)
        val hasSegment = segments.isNotEmpty()
        val lastSegment = pathPattern?.pathSegmentPatterns?.lastOrNull()
        // A request such as "/orders" is a collection read because it has one segment. "/orders/5"
        // against a pattern ending in {id} is not. A non-empty pattern with no segment patterns
        // also counts as a collection read.
        val matches = mainSegmentCount == 1 || (hasSegment && (lastSegment == null || lastSegment.pattern is ExactValuePattern))
        return matches
    }

    private fun respondWithCollection(
        request: HttpRequest,
        response: HttpResponse,
        scenario: Scenario,
        onFailure: (String) -> HttpResponse
    ): HttpResponse {
        // Mandatory fields come from the attribute selection in the query params and limit which
        // keys survive withOnlyKeys.
        val mandatoryFields = scenario.fieldsToBeMadeMandatoryBasedOnAttributeSelection(request.queryParams)
        val pathParams = request.queryParams.asValueMap() + ResponseHelpers.extractPathParams(request, scenario)
        val allResults = stubContext().findAll(
            "/" + ResponseHelpers.splitPath(request.path).last(),
            mandatoryFields,
            pathParams
        )
        // An empty result is a failure only when query params filtered it. A plain listing with no
        // matches returns the empty list.
        if (allResults.list.isEmpty() && request.queryParams.isNotEmpty()) {
            return onFailure("No responses found for the request with query params: ${request.queryParams.asJsonMap()}")
        }
        return ResponseHelpers.withOnlyKeys(response, allResults, mandatoryFields)
    }

    private fun respondWithResource(
        request: HttpRequest,
        response: HttpResponse,
        scenario: Scenario,
        details: ResponseDetails,
        onFailure: (String) -> HttpResponse
    ): HttpResponse? {
        val mandatoryFields = scenario.fieldsToBeMadeMandatoryBasedOnAttributeSelection(request.queryParams)
        val pathParams = request.queryParams.asValueMap() + ResponseHelpers.extractPathParams(request, scenario)
        // A missing resource already yields a response through onFailure, so respond does not call
        // onFailure a second time.
        val resource = findResource(request, pathParams)
            ?: return onFailure("Resource not found for the given variables in the request: $pathParams")
        val schema = ResponseHelpers.getSuccessJsonPattern(details) ?: return null
        // Generation uses a copy of the scenario's resolver with a different JSONObjectResolver,
        // which leaves the scenario's own resolver untouched for the merge below.
        val jsonResolver = scenario.resolver.copy(jsonObjectResolver = JSONObjectResolver(true))
        val candidate = schema.generate(jsonResolver)
        // Values from the stored resource are laid over the generated candidate, so stored data
        // wins and generated values only fill the gaps.
        val fillValues = ResponseHelpers.findMissingOptionalValues(resource, candidate, schema, scenario.resolver)
        val updated = candidate.copy(fillValues)

        return ResponseHelpers.withOnlyKeys(response, updated, mandatoryFields)
    }

    private fun findResource(request: HttpRequest, pathParams: Map<String, Value>) =
        stubContext().findCachedResponse(ResponseHelpers.getParentPath(request), pathParams)?.responseBody
}

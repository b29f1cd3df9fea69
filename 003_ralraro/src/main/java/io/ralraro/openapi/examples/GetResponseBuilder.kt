/*
 * Builds GET responses from the records in the ExampleStore. A collection request gets a list
 * filtered by its parameters. A single-resource request gets its stored record laid over a body
 * generated from the success schema. SeedDataLoader also uses isCollectionGet to choose storage
 * keys, so records are stored and read under the same key.
 */
package io.ralraro.openapi.examples

import io.ralraro.core.HttpRequest
import io.ralraro.core.HttpResponse
import io.ralraro.core.JSONObjectResolver
import io.ralraro.core.Scenario
import io.ralraro.core.value.JSONObjectValue
import io.ralraro.core.value.Value
import io.ralraro.stub.ResponseDetails

class GetResponseBuilder(private val stubStore: ExampleStore) {
    /**
     * A request path with one segment is always a collection. Otherwise, the scenario pattern
     * decides: /orders/42 under a pattern ending in a parameter is false, and a pattern with no
     * segments is false.
     */
    fun isCollectionGet(request: HttpRequest, scenario: Scenario): Boolean {
        if (request.method != "GET") return false
        val httpPathPattern = scenario.httpRequestPattern.httpPathPattern
        if (helpers.splitPath(request.path).size == 1) return true
        val segments = helpers.splitPath(httpPathPattern?.path)
        if (segments.isEmpty()) return false
        return helpers.isPathParamSegment(segments.last()).not()
    }

    fun buildResponse(request: HttpRequest, response: HttpResponse, scenario: Scenario, errorResponse: (String) -> HttpResponse): HttpResponse {
        // Fields named by attribute selection become mandatory when unknown keys are pruned.
        val makeFieldsMandatory = scenario.fieldsToBeMadeMandatoryBasedOnAttributeSelection(request.queryParams)
        val allParams = (request.queryParams.asValueMap() + helpers.extractPathParams(request, scenario))
        val filteredBody = stubStore.findResources("/${helpers.splitPath(request.path).last()}", makeFieldsMandatory, allParams)
        // An empty list with no query parameters is returned as an empty collection. Only a
        // filtered request with no hits becomes an error.
        val emptyResults = filteredBody.list.isEmpty() && request.queryParams.isNotEmpty()
        if (emptyResults) return errorResponse("No responses found for the request with query params: ${request.queryParams.asJsonMap()}")
        return helpers.removeUnknownKeys(response, filteredBody, makeFieldsMandatory)
    }

    fun buildResponseWithDetails(request: HttpRequest, response: HttpResponse, scenario: Scenario, details: ResponseDetails, errorResponse: (String) -> HttpResponse): HttpResponse? {
        val makeFieldsMandatory = scenario.fieldsToBeMadeMandatoryBasedOnAttributeSelection(request.queryParams)
        val allParams = request.queryParams.asValueMap() + helpers.extractPathParams(request, scenario)
        // A missing record produces an error before the schema is checked. A missing JSON success
        // schema then makes the method return null.
        val filteredBody = findResource(request, allParams) ?: return errorResponse("Resource not found for the given variables in the request: $allParams")
        val pattern = helpers.getJsonSuccessPattern(details) ?: return null
        // The object is generated with nullable keys, and its copy takes the data that
        // newKeysMatching extracts from the stored record.
        val resolver = scenario.resolver.copy(jsonObjectResolver = JSONObjectResolver(keysCanBeNullable = true))
        val expected = pattern.generate(resolver)
        val newData = helpers.newKeysMatching(filteredBody, expected, pattern, scenario.resolver)
        val bodyWithDefaults = expected.copy(newData)
        return helpers.removeUnknownKeys(response, bodyWithDefaults, makeFieldsMandatory)
    }

    private fun findResource(request: HttpRequest, map: Map<String, Value>): JSONObjectValue? {
        val path = helpers.getParentPath(request)
        return stubStore.findResource(path, map)?.resourceBody()
    }
}

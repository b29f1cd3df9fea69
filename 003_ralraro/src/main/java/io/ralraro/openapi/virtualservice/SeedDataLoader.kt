/*
 * Builds a StubContext of seed resources from example exchanges. Explicit scenario stubs are
 * loaded first, each required to match some feature's scenario; then every feature's own examples,
 * of which only 2xx scenarios count. Each accepted exchange goes through addSeedsForRequest, which
 * picks a storage path and then either splits a collection GET body into one resource per object
 * or stores one merged request/response object. By default the GetResourceHandler is built on the
 * same seed store, and buildSeedData returns that store.
 */
package io.ralraro.openapi.virtualservice

import io.ralraro.core.Feature
import io.ralraro.core.HttpRequest
import io.ralraro.core.HttpResponse
import io.ralraro.core.Scenario
import io.ralraro.core.RalraroConfig
import io.ralraro.core.pattern.ContractException
import io.ralraro.core.value.JSONArrayValue
import io.ralraro.core.value.JSONObjectValue
import io.ralraro.core.value.Value
import io.ralraro.core.value.emptyString
import io.ralraro.core.value.mergeWith
import io.ralraro.mock.ScenarioStub
import io.ralraro.openapi.virtualservice.StubResponseResolver.ResponseHelpers
import io.ralraro.openapi.stubbing.response.handlers.GetResourceHandler

/**
 * seedStore is filled in place and returned, so a caller-supplied context receives the seeds.
 */
internal class SeedDataLoader(
    private val features: List<Feature>,
    private val scenarioStubs: List<ScenarioStub> = listOf(),
    private val config: RalraroConfig,
    private val seedStore: StubContext = StubContext(),
    private val pathResolver: GetResourceHandler = GetResourceHandler(seedStore),
) {

    fun buildSeedData(): StubContext {
        for (stub in scenarioStubs) {
            // The first feature whose matches accepts the stub wins; later features are not tried.
            val feature = features.firstOrNull { feature ->
                feature.matches(stub.request, stub.response)
            }

            // A null feature or a null scenario both end in ContractException, so one unmatched
            // stub aborts the whole load.
            val scenario = feature?.matchingStub(stub.request, stub.response)?.scenario
                ?: throw ContractException("Error while loading the seed data from examples: No matching scenario found for stub $stub")

            addSeedsForRequest(stub.request, stub.response, scenario)
        }

        for (feature in features) {
            // Examples under every key are flattened into one list; the keys themselves are not
            // used.
            for (stub in feature.stubsFromExamples.values.flatten()) {
                val (request, response) = stub
                val scenario =
                    feature.matchingStub(request, response).scenario
                        ?: throw ContractException("Error while loading the seed data from examples: No matching scenario found for request $request and response $response in feature ${feature.name}")

                // Non-2xx examples are skipped without error, while the stub loop above has no
                // such filter.
                if (scenario.isA2xxScenario()) {
                    addSeedsForRequest(request, response, scenario)
                }
            }
        }

        return seedStore
    }

    private fun addSeedsForRequest(request: HttpRequest, response: HttpResponse, scenario: Scenario) {
        // Only GET and POST exchanges contribute seed data
        if (request.method !in setOf("GET", "POST"))
            return

        // Responses the helper classes as non-JSON for this method are dropped before any path is
        // computed.
        if (ResponseHelpers.isNonJsonBody(response, request.method))
            return

        // POST and collection GET store under the last path segment, e.g. "/orders/5" gives
        // "/5". A single-resource GET stores under the parent path.
        val resourcePath = if (request.method == "POST") {
            "/" + ResponseHelpers.splitPath(request.path).last()
        } else {
            if (pathResolver.isCollectionGetRequest(request, scenario)) {
                "/" + ResponseHelpers.splitPath(request.path).last()
            } else {
                ResponseHelpers.getParentPath(request)
            }
        }
        // A GET whose path splits into a single segment and whose query holds the configured
        // attribute-selection key stores nothing; a deeper path with that key still seeds.
        val isGetByAttributeSelectionRequest = request.method == "GET" && ResponseHelpers.splitPath(request.path).size == 1 && (request.queryParams.asMap().containsKey(config.attributeSelectionQueryParamKey()))

        if (isGetByAttributeSelectionRequest)
            return

        when (request.method) {
            "GET" -> addSeedsFromBody(request, response.body, resourcePath, scenario)
            "POST" -> addSeedsForMergedBody(request.body, response.body, resourcePath, scenario)
            else -> return
        }
    }

    private fun addSeedsFromBody(request: HttpRequest, body: Value, path: String, scenario: Scenario) {
        // A single-resource GET falls back to the merged-body route, so it is stored like a POST
        // result.
        if (!pathResolver.isCollectionGetRequest(request, scenario)) {
            addSeedsForMergedBody(request.body, body, path, scenario)
            return
        }

        // Each object in the collection is stored separately with its id field's value; an object
        // lacking that field gets emptyString as its id.
        val idField = ResponseHelpers.getIdField(scenario)
        val extractedJsonObjects = extractJsonObjects(body)

        extractedJsonObjects.forEach { obj ->
            val idValue = obj.findFirstChildByPath(idField) ?: emptyString
            seedStore.addResource(path, obj, mapOf(idField to idValue))
        }
    }

    /**
     * Accepts a top-level array, or an object whose array-valued fields hold the items:
     * {"items":[{"a":1},"x"],"n":2} yields just {"a":1}. Other values yield an empty list.
     */
    private fun extractJsonObjects(value: Value): List<JSONObjectValue> {
        return when (value) {
            is JSONArrayValue -> {
                value.list
                    .filterIsInstance<JSONObjectValue>()
            }
            is JSONObjectValue -> {
                value.jsonObject.values
                    .filterIsInstance<JSONArrayValue>()
                    .flatMap { array ->
                        array.list.filterIsInstance<JSONObjectValue>()
                    }
            }
            else -> {
                emptyList()
            }
        }
    }

    private fun addSeedsForMergedBody(requestBody: Value, responseBody: Value, path: String, scenario: Scenario) {
        // Only object responses are stored; arrays or scalars produce no seed.
        if (responseBody !is JSONObjectValue) return

        // A non-object request body is ignored and the response object is stored alone.
        val mergedJson = if (requestBody is JSONObjectValue) {
            requestBody.mergeWith(responseBody) as JSONObjectValue
        } else responseBody

        // POST takes the scenario's id field; any other method takes the last path key of the
        // request pattern.
        val idField = when (scenario.method) {
            "POST" -> ResponseHelpers.getIdField(scenario)
            else -> ResponseHelpers.getLastPathKey(scenario.httpRequestPattern)
        }

        // The id is read from the response body alone, not the merged object, so an id present
        // only in the request gives emptyString.
        val idValue = responseBody.findFirstChildByPath(idField) ?: emptyString

        seedStore.addResource(path, mergedJson, mapOf(idField to idValue))
    }
}

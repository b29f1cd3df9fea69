/*
 * Fills an ExampleStore from explicit stubs and then from each feature's examples, and returns it
 * for the response builders. Each request and response pair is matched to a scenario. Only GET and
 * POST exchanges are stored: a POST stores the request body merged with the response body, and a
 * collection GET stores each object in the returned list. Any pair without a matching scenario
 * stops loading with a ContractException.
 */
package io.ralraro.openapi.examples

import io.ralraro.core.Feature
import io.ralraro.core.HttpRequest
import io.ralraro.core.HttpResponse
import io.ralraro.core.Scenario
import io.ralraro.core.RalraroConfig
import io.ralraro.core.pattern.ContractException
import io.ralraro.core.value.EmptyString
import io.ralraro.core.value.JSONArrayValue
import io.ralraro.core.value.JSONObjectValue
import io.ralraro.core.value.Value
import io.ralraro.core.value.mergeWith
import io.ralraro.mock.ScenarioStub

class SeedDataLoader(
    private val features: List<Feature>,
    private val stubs: List<ScenarioStub> = emptyList(),
    private val config: RalraroConfig,
    private val stubStore: ExampleStore = ExampleStore(),
    private val getResponseBuilder: GetResponseBuilder = GetResponseBuilder(stubStore)
) {
    /**
     * Each call adds to the same stubStore given to the constructor, so the records from every
     * call end up in one store.
     */
    fun loadSeedData(): ExampleStore {
        stubs.forEach {
            // The first feature that matches is used. If no feature matches, the scenario lookup
            // on the next line throws.
            val feature = features.firstOrNull { feature -> feature.matches(it.request, it.response) }
            val scenario = feature?.matchingStub(it.request, it.response)?.scenario ?: throw ContractException("Error while loading the seed data from examples: No matching scenario found for stub $it")
            seedStubExchange(it.request, it.response, scenario)
        }
        features.forEach { feature ->
            feature.stubsFromExamples.values.flatten().forEach { stub ->
                val scenario = feature.matchingStub(stub.first, stub.second).scenario ?: throw ContractException("Error while loading the seed data from examples: No matching scenario found for request ${stub.first} and response ${stub.second} in feature ${feature.name}")
                seedStubExchange(stub.first, stub.second, scenario)
            }
        }
        return stubStore
    }

    private fun seedStubExchange(
        request: HttpRequest,
        response: HttpResponse,
        scenario: Scenario
    ) {
        if (request.method !in setOf("GET", "POST")) return
        if (helpers.isNonObjectBody(response, request.method)) return
        // Picks the storage key. For example, POST /api/orders and a collection GET /orders both
        // use "/orders", while GET /orders/42 under an item scenario uses the parent path from
        // helpers.
        val key = when {
            request.method == "POST" -> "/${helpers.splitPath(request.path).last()}"
            getResponseBuilder.isCollectionGet(request, scenario) -> "/${helpers.splitPath(request.path).last()}"
            else -> helpers.getParentPath(request)
        }
        // Collection requests that select attributes carry partial objects, so they are not seeded
        if (request.method == "GET"
            && helpers.splitPath(request.path).size == 1
            && request.queryParams.asMap().containsKey(config.attributeSelectionQueryParamKey())
        ) return

        // Only GET and POST reach this point, because of the method check at the top.
        when(request.method) {
            "GET" -> seedCollection(request, response.body, key, scenario)
            "POST" -> seedBody(request.body, response.body, key, scenario)
        }
    }

    /**
     * A GET that is not for a collection is stored as a single object through seedBody. Because
     * the scenario method is GET there, its id field comes from the last path key.
     */
    private fun seedCollection(request: HttpRequest, body: Value, key: String, scenario: Scenario) {
        if (!getResponseBuilder.isCollectionGet(request, scenario)) return seedBody(request.body, body, key, scenario)
        val idField = helpers.getIdField(scenario)
        extractObjects(body).forEach { obj ->
            val id = obj.findFirstChildByPath(idField) ?: EmptyString
            stubStore.addResource(key, obj, mapOf(idField to id))
        }
    }

    /**
     * Returns the object elements of an array. For an object, it returns the objects from every
     * array-valued property, so {"items":[{...},{...}],"total":2} yields two objects. Non-object
     * elements and scalar properties are dropped.
     */
    private fun extractObjects(value: Value): List<JSONObjectValue> {
        return when (value) {
            is JSONArrayValue -> value.list.filterIsInstance<JSONObjectValue>()
            is JSONObjectValue -> value.jsonObject.values.filterIsInstance<JSONArrayValue>()
                .flatMap { it.list.filterIsInstance<JSONObjectValue>() }
            else -> emptyList()
        }
    }

    private fun seedBody(requestBody: Value, responseBody: Value, key: String, scenario: Scenario) {
        // A response that is not a JSON object stores nothing.
        if (responseBody !is JSONObjectValue) return
        val merged = when (requestBody) {
            is JSONObjectValue -> requestBody.mergeWith(responseBody) as JSONObjectValue
            else -> responseBody
        }
        val idField = when (scenario.method) {
            "POST" -> helpers.getIdField(scenario)
            else -> helpers.getLastPathKey(scenario.httpRequestPattern)
        }

        // The id is read from the response body, not from the merged value, so an id that appears
        // only in the request body is ignored.
        val id = responseBody.findFirstChildByPath(idField) ?: EmptyString
        stubStore.addResource(key, merged, mapOf(idField to id))
    }
}

/*
 * Applies a PATCH to a record in the ExampleStore. handlePatch first checks that the record
 * exists. patchResource then builds the new record: a schema-generated object, overlaid with the
 * stored data, then overlaid with the request body. The result is written back with updateExample
 * before any response is built. A request expecting an accepted response instead gets headers that
 * link to a monitor entry created in the store.
 */
package io.ralraro.openapi.examples

import io.ralraro.core.HttpRequest
import io.ralraro.core.HttpResponse
import io.ralraro.core.JSONObjectResolver
import io.ralraro.core.Scenario
import io.ralraro.core.RalraroConfig
import io.ralraro.core.value.JSONObjectValue
import io.ralraro.stub.ResponseDetails
import io.ralraro.stub.generateHttpResponseFrom

class PatchResponseBuilder(
    private val stubStore: ExampleStore,
    private val config: RalraroConfig
) {
    /**
     * id names the path parameter that holds the resource id. A request without that parameter
     * throws IllegalArgumentException instead of returning an error response.
     */
    fun handlePatch(
        request: HttpRequest,
        id: String,
        details: ResponseDetails,
        response: HttpResponse,
        acceptedDetails: ResponseDetails?,
        scenario: Scenario,
        errorResponse: (String) -> HttpResponse
    ): HttpResponse? {
        val makeFieldsMandatory = scenario.fieldsToBeMadeMandatoryBasedOnAttributeSelection(request.queryParams)
        val path = helpers.getParentPath(request)
        val resourceId = helpers.extractPathParams(request, scenario)[id] ?: throw IllegalArgumentException(
            "PATCH request for resource at path '$path' does not have a valid resource ID in the request path"
        )
        // The lookup matches on all path parameters, not only the id.
        val found = stubStore.findResource(path, helpers.extractPathParams(request, scenario)) != null
        if (!found) return errorResponse("Resource with ID '$resourceId' not found at path '$path'.")

        // A null here means the body is not an object, the success schema or resolver is absent,
        // or the record vanished. In that case the method returns null and the store is left
        // unchanged.
        val updatedRecord = patchResource(request, path, details, scenario) ?: return null

        // The store is updated before either response branch, so the accepted-response path also
        // records the new value.
        stubStore.updateResource(path, updatedRecord, mapOf(id to resourceId))

        if (request.isRequestExpectingAcceptedResponse())
            return toResponseWithHeaders(acceptedDetails, updatedRecord, request, response, scenario)

        return helpers.removeUnknownKeys(response, updatedRecord, makeFieldsMandatory)
    }

    private fun patchResource(request: HttpRequest, path: String, details: ResponseDetails, scenario: Scenario): JSONObjectValue? {
        val body = request.body as? JSONObjectValue ?: return null
        val pattern = helpers.getJsonSuccessPattern(details) ?: return null
        val successResponse = details.successResponse ?: return null
        val resolver = successResponse.resolver ?: return null
        val expected = pattern.generate(resolver.copy(
            jsonObjectResolver = JSONObjectResolver(keysCanBeNullable = true)
        ))
        val existingData = stubStore.findResource(path, helpers.extractPathParams(request, scenario))?.resourceBody() ?: return null
        // Apply the stored record first, non-patchable keys included, then the request body on top
        // of it
        val newData = expected.copy(helpers.newKeysMatching(existingData, expected, pattern, resolver))
        // For example, a stored record {name:"a", qty:1} patched with {qty:2} gives name "a" and
        // qty 2.
        return newData.copy(helpers.newKeysMatching(body, newData, pattern, resolver, config.virtualServiceNonPatchableKeys))
    }

    private fun toResponseWithHeaders(
        details: ResponseDetails?,
        value: JSONObjectValue,
        request: HttpRequest,
        response: HttpResponse,
        scenario: Scenario
    ): HttpResponse {
        val idField = helpers.getLastPathKey(scenario.httpRequestPattern)
        // A missing accepted-response schema throws rather than returning an error response.
        if (details == null) throw helpers.missingAcceptedSchemaError()
        val key = ExampleStore.ExampleKeys.extractId(idField, value)
        // The updated record is stored under "/monitor", and the value returned becomes the monitor
        // id written into the link header.
        val monitorId = stubStore.createMonitor(MonitorPaths.MONITOR_PATH, value, response, request, scenario.resolver, idField)
        val stubResponse = generateHttpResponseFrom(details, request, generateMandatoryValuesOnly = true)
        // The Link header is replaced with a link to the monitor resource; other headers are kept
        val headers = stubResponse.headers.mapValues {
            if (!it.key.equals("Link", ignoreCase = true))
                it.value
            else helpers.buildLinkHeader(helpers.splitBasePathAndId(request).first, key, monitorId.toStringLiteral())
        }
        return stubResponse.copy(headers = headers)
    }

}

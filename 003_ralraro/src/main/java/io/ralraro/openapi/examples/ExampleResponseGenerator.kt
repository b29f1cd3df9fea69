/*
 * Builds a stub HTTP response by combining the request's JSON body and path parameters with the
 * example response, then records the result in the ExampleStore. generate is the entry point. It
 * resolves the body, may add mandatory and requested keys, and stores the resource with its id and
 * foreign keys. It then returns either a filtered body or, for requests expecting an accepted
 * response, a monitor response whose headers link to a monitor created in the store. It returns
 * null when the success schema is not a JSON object pattern or either body is not a JSON object.
 */
package io.ralraro.openapi.examples

import io.ralraro.core.HttpRequest
import io.ralraro.core.HttpResponse
import io.ralraro.core.Scenario
import io.ralraro.core.RalraroConfig
import io.ralraro.core.pattern.JSONObjectPattern
import io.ralraro.core.value.JSONObjectValue
import io.ralraro.core.value.Value
import io.ralraro.core.value.EmptyString
import io.ralraro.core.value.mergeWith
import io.ralraro.stub.ResponseDetails
import io.ralraro.stub.generateHttpResponseFrom

class ExampleResponseGenerator(
    private val exampleStore: ExampleStore,
    private val ralraroConfig: RalraroConfig
) {
    fun generate(
        request: HttpRequest,
        response: HttpResponse,
        scenario: Scenario,
        successDetails: ResponseDetails,
        acceptedDetails: ResponseDetails?
    ): HttpResponse? {
        val idField = helpers.getIdField(scenario)
        // Without a JSON object success schema there is nothing to resolve keys against, so
        // generate returns null.
        val schema = helpers.getJsonSuccessPattern(successDetails) ?: return null
        // These keys come from the attribute-selection query params. They decide whether
        // includeMandatoryKeys runs, and they are passed to removeUnknownKeys when the response is
        // shaped.
        val mandatoryKeys = scenario.fieldsToBeMadeMandatoryBasedOnAttributeSelection(request.queryParams)

        val responseBody = resolveResponseBody(request, response, scenario, idField, schema) ?: return null

        // includeMandatoryKeys runs only when no attribute selection applies; otherwise the
        // resolved body is used as it is.
        val processedBody = if (mandatoryKeys.isEmpty()) {
            includeMandatoryKeys(responseBody, request, successDetails)
        } else {
            responseBody
        }

        // The resource is stored before the response is shaped, so the store keeps the full
        // processed body, even keys that removeUnknownKeys later drops from the returned response.
        storeResponse(request, processedBody, scenario, idField)

        return if (request.isRequestExpectingAcceptedResponse()) {
            buildMonitorResponse(acceptedDetails, processedBody, request, response, scenario)
        } else {
            helpers.removeUnknownKeys(response, processedBody, mandatoryKeys)
        }
    }

    private fun storeResponse(request: HttpRequest, body: JSONObjectValue, scenario: Scenario, idField: String) {
        val requestBody = request.body
        // A non-object request body adds nothing. Otherwise the body is merged with what
        // keepCompatibleValues returns for the path params and the request body.
        val merged = if (requestBody !is JSONObjectValue) {
            body
        } else {
            val pathParams = JSONObjectValue(helpers.extractPathParams(request, scenario))
            val compatibleValues = JSONObjectValue(helpers.keepCompatibleValues(pathParams, requestBody))
            body.mergeWith(compatibleValues) as JSONObjectValue
        }

        val foreignKeys = foreignKeyValues(scenario, merged)
        val basePath = helpers.splitPath(request.path)
        // The store key is the last segment splitPath returns; for example, segments ["api",
        // "orders"] give "/orders".
        val url = "/${basePath.last()}"
        // The id is read from the generated body, not the merged one, and falls back to
        // EmptyString when it is absent.
        val keys = mapOf(idField to (body.findFirstChildByPath(idField) ?: EmptyString))
        exampleStore.insertResource(url, merged, keys, foreignKeys)
    }

    // Keeps only the fields declared as foreign keys, keyed by the resource they refer to
    private fun foreignKeyValues(scenario: Scenario, merged: JSONObjectValue): Map<String, Value> {
        // The cast is unchecked: the extension's values are used as resource names passed to
        // foreignKeyReference.
        @Suppress("UNCHECKED_CAST")
        val foreignKeys = helpers.getExtension(scenario, "x-foreign-keys", emptyMap<String, Value>(), Map::class.java) as Map<String, String>
        // For example, with x-foreign-keys {"customerId": "customers"} and merged {"customerId":
        // 7, "total": 3}, only customerId survives, re-keyed by foreignKeyReference("customers").
        return merged.jsonObject
            .filterKeys { it in foreignKeys.keys }
            .mapKeys { (key, _) -> exampleStore.foreignKeyReference(foreignKeys.getValue(key)) }
    }

    private fun resolveResponseBody(
        request: HttpRequest,
        response: HttpResponse,
        scenario: Scenario,
        idField: String,
        schema: JSONObjectPattern
    ): JSONObjectValue? {
        val body = request.body
        val responseBody = response.body
        return when {
            // Both bodies must be JSON objects; otherwise null propagates out of generate.
            responseBody !is JSONObjectValue || body !is JSONObjectValue -> null
            else -> {
                val pathParams = helpers.extractPathParams(request, scenario)
                // Path params are added after the body fields, so on a name clash the path value
                // wins.
                val requestBody = body.copy(body.jsonObject + pathParams)
                val resolved = helpers.newKeysMatching(requestBody, responseBody, schema, scenario.resolver)
                val finalBody = resolveValue(resolved, scenario, idField)
                responseBody.copy(finalBody)
            }
        }
    }

    private fun resolveValue(
        body: Map<String, Value>,
        scenario: Scenario,
        idField: String
    ): Map<String, Value> {
        // Only a body that already has the id field gets a store-generated id; otherwise the map
        // is returned unchanged.
        return body[idField]?.let {
            body + mapOf(idField to exampleStore.generateIdValue(idField, it, scenario.resolver))
        } ?: body
    }

    private fun includeMandatoryKeys(
        processedBody: JSONObjectValue,
        request: HttpRequest,
        successDetails: ResponseDetails
    ): JSONObjectValue {
        // If the builder, body pattern, resolver or JSON schema is missing, the body is returned
        // untouched.
        val responseBuilder = successDetails.successResponse ?: return processedBody
        val pattern = responseBuilder.responseBodyPattern ?: return processedBody
        val resolver = responseBuilder.resolver ?: return processedBody
        val schema = helpers.getJsonSuccessPattern(successDetails) ?: return processedBody

        val requestBody = request.body
        // Both the config flag and a JSON object request body are required.
        return if (ralraroConfig.stubIncludeMandatoryAndRequestedKeysInResponse && requestBody is JSONObjectValue) {
            // Optional keys are stripped first. Request keys matching the schema are then added
            // back, except virtualServiceNonPatchableKeys.
            val eliminatedBody = pattern.eliminateOptionalKey(processedBody, resolver) as JSONObjectValue
            val mergedBody = helpers.newKeysMatching(requestBody, eliminatedBody, schema, resolver, ralraroConfig.virtualServiceNonPatchableKeys)
            processedBody.copy(mergedBody)
        } else {
            processedBody
        }
    }

    private fun buildMonitorResponse(
        acceptedResponseDetails: ResponseDetails?,
        processedBody: JSONObjectValue,
        request: HttpRequest,
        response: HttpResponse,
        scenario: Scenario
    ): HttpResponse {
        val idField = helpers.getIdField(scenario)
        // An accepted-response request without an accepted response definition fails with the
        // helpers error.
        val accepted = acceptedResponseDetails ?: throw helpers.missingAcceptedSchemaError()
        val key = ExampleStore.ExampleKeys.extractId(idField, processedBody)
        val monitorId = exampleStore.createMonitor(MonitorPaths.MONITOR_PATH, processedBody, response, request, scenario.resolver, idField)
        val monitorResponse = generateHttpResponseFrom(accepted, request, true)
        // The Link header points to the monitor; every other header is kept
        val updatedHeaders = monitorResponse.headers.entries.associate { (headerKey, headerValue) ->
            headerKey to when {
                !headerKey.equals("Link", ignoreCase = true) -> headerValue
                else -> {
                    val basePath = helpers.splitBasePathAndId(request).first
                    helpers.buildLinkHeader(basePath, key, monitorId.toStringLiteral())
                }
            }
        }

        return monitorResponse.copy(headers = updatedHeaders)
    }
}

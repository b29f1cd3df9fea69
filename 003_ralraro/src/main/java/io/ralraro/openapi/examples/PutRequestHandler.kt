/*
 * Handles a PUT against stub resources. A body that is not a JSON object gets a 400 response.
 * Otherwise the handler looks up the resource by parent path and path params, then creates it from
 * the example response if absent or updates the stored one if present. The id always comes from
 * the path parameters and keys the store entry.
 */
package io.ralraro.openapi.examples

import io.ralraro.core.HttpRequest
import io.ralraro.core.HttpResponse
import io.ralraro.core.Scenario
import io.ralraro.core.pattern.ContractException
import io.ralraro.core.value.JSONObjectValue
import io.ralraro.core.value.mergeWith

class PutRequestHandler(
    private val exampleStore: ExampleStore,
) {
    fun handlePut(
        response: HttpResponse,
        request: HttpRequest,
        idField: String,
        scenario: Scenario
    ): HttpResponse {
        val body = request.body
        when (body) {
            is JSONObjectValue -> {}
            else -> return helpers.buildClientErrorResponse(
                scenario.resolvedResponseBodyPattern(),
                scenario,
                "Invalid request body for PUT operation. Required a JSON object but received: ${body.javaClass.simpleName}",
                400
            )
        }

        val resourcePath = helpers.getParentPath(request)
        val pathParams = helpers.extractPathParams(request, scenario)
        val existingValue = exampleStore.findResource(resourcePath, pathParams)
        // The lookup runs before this check. A missing path id throws ContractException rather
        // than returning a client error response.
        val idValue = pathParams[idField] ?: throw ContractException("PUT request for resource at path '$resourcePath' does not have a valid resource ID in the request path")

        if (existingValue == null) {
            // For a new resource, request fields are merged into the example response, unknown
            // keys are removed, and the id is replaced with the path value.
            val mergedValue = response.body.mergeWith(body)
            val filteredValue = helpers.removeUnknownKeys(response, mergedValue, emptySet())
            val modifiedResponse = helpers.replaceResponseId(filteredValue, idValue, idField, scenario.resolver)

            exampleStore.addResource(
                resourcePath,
                modifiedResponse.body as JSONObjectValue,
                mapOf(idField to idValue)
            )

            return modifiedResponse
        }

        val responseBody = existingValue.resourceBody()
        // An existing resource's update is built from its stored body and the request values kept
        // by keepCompatibleValues. The example response contributes only status and headers.
        val compatibleValues = helpers.keepCompatibleValues(body, responseBody, emptySet())
        val finalResponseBody = responseBody.copy(compatibleValues)
        val modifiedResponse = response.copy(body = finalResponseBody)

        exampleStore.updateResource(
            resourcePath,
            modifiedResponse.body as JSONObjectValue,
            mapOf(idField to idValue)
        )

        return modifiedResponse
    }
}

/*
 * Applies PATCH calls to a stored resource. It locates the resource under the parent path by its
 * id and builds a patched copy from schema, stored values and request body. It writes that copy
 * back keyed by the last path parameter. The reply depends on the request: an accepted-style
 * request gets a monitor response built from the alternative details, and any other gets the
 * patched body trimmed to the selected fields.
 */
package io.ralraro.openapi.stubbing.response.handlers

import io.ralraro.core.HttpRequest
import io.ralraro.core.HttpResponse
import io.ralraro.core.JSONObjectResolver
import io.ralraro.core.Scenario
import io.ralraro.core.RalraroConfig
import io.ralraro.core.value.JSONObjectValue
import io.ralraro.openapi.virtualservice.StubContext
import io.ralraro.openapi.virtualservice.StubResponseResolver.ResponseHelpers
import io.ralraro.stub.ResponseDetails
import io.ralraro.stub.generateHttpResponseFrom

class PatchResourceHandler(context: StubContext, private val ralraroConfig: RalraroConfig) : BaseResponseHandler(context) {
    override fun respond(
        request: HttpRequest,
        scenario: Scenario,
        response: HttpResponse,
        details: ResponseDetails,
        alternativeDetails: ResponseDetails?,
        onFailure: (String) -> HttpResponse
    ): HttpResponse {
        // A single-segment path such as "/orders" has no id to patch, so the response passes
        // through unchanged.
        if (ResponseHelpers.splitPath(request.path).size <= 1) return response
        // resourceKey is the name of the last path parameter, and its value in the request is the
        // resource id.
        val resourceKey = ResponseHelpers.getLastPathKey(scenario.httpRequestPattern)
        val mandatoryFields = scenario.fieldsToBeMadeMandatoryBasedOnAttributeSelection(request.queryParams)
        val parent = ResponseHelpers.getParentPath(request)
        // A missing id throws instead of going through onFailure, so callers see an exception
        // here.
        val resourceId = ResponseHelpers.extractPathParams(request, scenario)[resourceKey]
            ?: throw IllegalArgumentException("PATCH request for resource at path '$parent' does not have a valid resource ID in the request path")
        // This lookup only gates the update. A missing resource fails with the id and parent in
        // the message.
        val existing = stubContext().findCachedResponse(parent, ResponseHelpers.extractPathParams(request, scenario)) ?: return onFailure(
            "Resource with ID '$resourceId' not found at path '$parent'."
        )
        // A null result means nothing is stored and the response is returned unchanged. That
        // happens when the body is not a JSON object, there is no success schema or resolver, or
        // there is no cached body.
        val patched = generatePatchedResource(request, parent, details, scenario)
            ?: return response

        // The update is keyed only by resourceKey to id, for example "id" to 5, not by the full
        // param map.
        stubContext().updateResource(parent, patched, mapOf(resourceKey to resourceId))

        return if (request.isRequestExpectingAcceptedResponse()) {
            buildMonitorResponse(alternativeDetails, patched, request, response, scenario)
        } else {
            ResponseHelpers.withOnlyKeys(response, patched, mandatoryFields)
        }
    }

    private fun generatePatchedResource(
        request: HttpRequest,
        parentPath: String,
        details: ResponseDetails,
        scenario: Scenario
    ): JSONObjectValue? {
        // Only JSON object bodies can be merged field by field.
        val body = request.body as? JSONObjectValue ?: return null
        val schema = ResponseHelpers.getSuccessJsonPattern(details) ?: return null
        val resolver = details.successResponse?.resolver ?: return null
        val jsonResolver = resolver.copy(jsonObjectResolver = JSONObjectResolver(true))

        val newResource = schema.generate(jsonResolver)
        val resourceById = stubContext().findCachedResponse(parentPath, ResponseHelpers.extractPathParams(request, scenario))?.responseBody ?: return null
        // Stored values are laid over a freshly generated resource first, then the request body
        // over that, so body fields win; keys marked non-patchable in the config are kept from the
        // stored resource and skipped in the body.
        val newResourceWithResourceFields = newResource.copy(
            ResponseHelpers.findMissingOptionalValues(resourceById, newResource, schema, resolver)
        )
        return newResourceWithResourceFields.copy(
            ResponseHelpers.findMissingOptionalValues(body, newResourceWithResourceFields, schema, resolver, ralraroConfig.virtualServiceNonPatchableKeys)
        )
    }

    private fun buildMonitorResponse(
        details: ResponseDetails?,
        body: JSONObjectValue,
        request: HttpRequest,
        response: HttpResponse,
        scenario: Scenario
    ): HttpResponse {
        val resourceKey = ResponseHelpers.getLastPathKey(scenario.httpRequestPattern)
        // An accepted-style reply needs alternative details, and their absence throws the
        // exception built by createNoAcceptedSchemaException.
        val nonNullDetails = details ?: throw ResponseHelpers.createNoAcceptedSchemaException()
        val monitorPath = StubContext.MonitorPaths.buildMonitorPath(resourceKey, body)
        // The patched body is also posted under "/monitor", and the stored result's string form
        // feeds the Link header.
        val stored = stubContext().postResource("/monitor", body, response, request, scenario.resolver, resourceKey)
        val generated = generateHttpResponseFrom(nonNullDetails, request, true)
        // The Link header value is replaced with the monitor link; every other header is kept.
        val updatedHeaders = generated.headers.mapValuesTo(mutableMapOf()) { (key, value) ->
            if (!key.equals("Link", ignoreCase = true)) value
            else ResponseHelpers.buildLinkHeader(ResponseHelpers.getBaseAndId(request).first, monitorPath, stored.toStringLiteral())
        }
        // The reply is generated from the alternative details, not from the scenario's response.
        return generated.copy(headers = updatedHeaders)
    }
}

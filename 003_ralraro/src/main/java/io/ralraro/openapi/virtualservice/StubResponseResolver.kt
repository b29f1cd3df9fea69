/*
 * Builds a stubbed reply for an incoming HTTP request from the loaded features. It gathers
 * response details per status code, picks a 2xx entry, generates a response from it, and then
 * passes that response to a handler chosen by HTTP method. All handlers share one seed-data
 * context built from the features and scenario stubs, and reload pushes a fresh context into the
 * same handler instances. When no 2xx entry exists, it builds a 400 reply from the spec's 400
 * schema, or falls back to a fake response. The companion helpers cover path splitting, id
 * handling, schema extensions and body alignment.
 */
package io.ralraro.openapi.virtualservice

import io.ktor.http.HttpMethod
import io.ktor.http.HttpStatusCode
import io.ralraro.core.Feature
import io.ralraro.core.HttpRequest
import io.ralraro.core.HttpRequestPattern
import io.ralraro.core.HttpResponse
import io.ralraro.core.Resolver
import io.ralraro.core.Scenario
import io.ralraro.core.RalraroConfig
import io.ralraro.core.loadRalraroConfig
import io.ralraro.core.pattern.ContractException
import io.ralraro.core.pattern.ExactValuePattern
import io.ralraro.core.pattern.JSONObjectPattern
import io.ralraro.core.pattern.Pattern
import io.ralraro.core.pattern.PossibleJsonObjectPatternContainer
import io.ralraro.core.pattern.StringPattern
import io.ralraro.core.pattern.withoutOptionality
import io.ralraro.core.value.JSONArrayValue
import io.ralraro.core.value.JSONObjectValue
import io.ralraro.core.value.StringValue
import io.ralraro.core.value.Value
import io.ralraro.mock.ScenarioStub
import io.ralraro.openapi.stubbing.response.handlers.BaseResponseHandler
import io.ralraro.openapi.stubbing.response.handlers.DeleteResourceHandler
import io.ralraro.openapi.stubbing.response.handlers.GetResourceHandler
import io.ralraro.openapi.stubbing.response.handlers.PatchResourceHandler
import io.ralraro.openapi.stubbing.response.handlers.PostHandler
import io.ralraro.openapi.stubbing.response.handlers.PutHandler
import io.ralraro.stub.FoundStubbedResponse
import io.ralraro.stub.HttpStubResponse
import io.ralraro.stub.ResponseDetails
import io.ralraro.stub.StubbedResponseResult
import io.ralraro.stub.fakeHttpResponse
import io.ralraro.stub.generateHttpResponseFrom
import java.io.File

/**
 * Status codes used as map keys, e.g. 200, 202, 404.
 */
private typealias HttpStatusCodeType = Int

internal class StubResponseResolver(
    features: List<Feature>,
    scenarioStubs: List<ScenarioStub> = emptyList(),
    private val configPath: String? = null
) {
    var features = features
        private set

    private var scenarioStubs = scenarioStubs
    /**
     * Property initializers run in declaration order, and the handler map below reads config,
     * features and scenarioStubs, so these must stay declared above it.
     */
    private val config = loadConfig()
    /**
     * Keys are upper-case method names such as "POST". A scenario whose method has no entry here
     * gets its generated response back unchanged.
     */
    private val handlersByMethod: Map<String, BaseResponseHandler> = createStubContext().let { stubContext ->
        mapOf(
            HttpMethod.Post.value    to PostHandler(stubContext, config),
            HttpMethod.Patch.value   to PatchResourceHandler(stubContext, config),
            HttpMethod.Put.value     to PutHandler(stubContext),
            HttpMethod.Get.value     to GetResourceHandler(stubContext),
            HttpMethod.Delete.value  to DeleteResourceHandler(stubContext),
        )
    }

    /**
     * Mutates this instance and returns it. Config and the handler objects are kept, and only the
     * seed-data context is rebuilt and pushed to each handler.
     */
    fun reload(features: List<Feature>, scenarioStubs: List<ScenarioStub>): StubResponseResolver {
        this.features = features
        this.scenarioStubs = scenarioStubs
        // Built only after both fields are reassigned, because createStubContext reads them.
        val ctx = createStubContext()
        handlersByMethod.forEach { (_, handler) ->
            handler.updateContext(ctx)
        }
        return this
    }

    fun resolveStub(request: HttpRequest): StubbedResponseResult {
        val responses = collectResponseDetails(features, request)

        // "2" is passed as a status prefix for any 2xx. A request with no 2xx candidate is
        // answered through the bad-request path instead.
        val successResponse = findResponseDetails(responses, "2") ?: return buildBadRequestResponse(responses, request)
        // The 202 lookup falls back to any 2xx when no 202 entry exists, so acceptedResponse can
        // be a non-202 entry.
        val acceptedResponse = if (request.isRequestExpectingAcceptedResponse()) findResponseDetails(responses, HttpStatusCode.Accepted.value.toString()) else null
        // Only the 404 body pattern is kept, so handlers can shape not-found replies for this
        // scenario.
        val notFoundResponse = findResponseDetails(responses, HttpStatusCode.NotFound.value.toString())

        val httpStubResponse = buildHttpResponse(request, acceptedResponse, successResponse, notFoundResponse?.successResponse?.responseBodyPattern)
        return FoundStubbedResponse(HttpStubResponse(response = httpStubResponse, contractPath = successResponse.feature.path, feature = successResponse.feature, scenario = successResponse.successResponse?.scenario))
    }

    private fun createStubContext() = SeedDataLoader(features = features, scenarioStubs = scenarioStubs, config = config).buildSeedData()

    private fun buildHttpResponse(request: HttpRequest, acceptedResponse: ResponseDetails?, successResponse: ResponseDetails, notFound: Pattern?): HttpResponse {
        // Path parameters from the request override generated values, so ids in the URL appear in
        // the body.
        var prevResponse = generateHttpResponseFrom(successResponse, request, overridePathParameters = true)
        val scenario = successResponse.successResponse?.scenario ?: return prevResponse
        // Handlers only work on JSON bodies; see isNonJsonBody for which bodies pass.
        if (isNonJsonBody(prevResponse, scenario.method)) return prevResponse
        if(scenario.method !in handlersByMethod.keys) return prevResponse
        return try {
            // getValue cannot fail here, because the key check above returned early for unknown
            // methods.
            handlersByMethod.getValue(scenario.method).respond(request, scenario, prevResponse, successResponse, acceptedResponse, NotFoundResponseBuilder(notFound, scenario))
        } catch(e: IllegalArgumentException) {
            buildBadRequestResponse(request = request, errorMessage = e.message).response.response
        }
    }

    private fun buildBadRequestResponse(responses: Map<HttpStatusCodeType, ResponseDetails> = emptyMap(), request: HttpRequest, errorMessage: String? = null): StubbedResponseResult {
        val method = request.method
        // For "/orders/12", split gives ["", "orders", "12"], so the segment is "orders".
        val pathSegment = request.path?.split("/")?.getOrNull(1)
        // Searches every feature for a 400 scenario with the same method and first path segment,
        // to borrow its error schema.
        val scenario = findScenario(features, method, pathSegment, HttpStatusCode.BadRequest.value)
        val badRequestResponse = findResponseDetails(responses, HttpStatusCode.BadRequest.value.toString())

        // With neither an error message nor a 400 entry there is nothing to report, so a generic
        // fake response is returned.
        if (errorMessage == null && badRequestResponse == null) return fakeHttpResponse(features, request, config)

        val schema = scenario?.resolvedResponseBodyPattern()
        // An explicit error message wins over the 400 entry's match report. The empty string is
        // used only when both are absent.
        val message = errorMessage ?: badRequestResponse?.results?.distinctReport() ?: ""
        val response = createBadRequestResponse(schema, scenario, message, HttpStatusCode.BadRequest.value)
        // contractPath is empty when the reply was built from an error message alone.
        return FoundStubbedResponse(HttpStubResponse(response = response, contractPath = badRequestResponse?.feature?.path ?: "", feature = badRequestResponse?.feature, scenario = badRequestResponse?.successResponse?.scenario))
    }

    /**
     * Returns the first match in feature order. A null pathSegment compares equal only to a
     * scenario path that has no second segment.
     */
    private fun findScenario(features: List<Feature>, method: String, pathSegment: String?, status: Int): Scenario? {
        return features.flatMap { it.scenarios }.find { scenario ->
            scenario.method == method && scenario.path.split("/").getOrNull(1) == pathSegment && scenario.status == status
        }
    }

    /**
     * The status string is a lookup key, such as "2", "202" or "404", tested against each entry
     * through StatusPrefixMatcher.
     */
    private fun findResponseDetails(responses: Map<HttpStatusCodeType, ResponseDetails>, status: String): ResponseDetails? {
        val match = StatusPrefixMatcher(status)
        val found = responses.entries.find { (status, responseDetails) -> match(status, responseDetails) }?.value

        return when {
            // This recursion ends because "2" never equals "202", and that lookup then prefers
            // non-202 entries.
            status == HttpStatusCode.Accepted.value.toString() -> {
                found ?: findResponseDetails(responses, "2")
            }
            // Prefer a matching response other than 202 Accepted
            responses.filterKeys { it != HttpStatusCode.Accepted.value }.entries.find { (status, responseDetails) -> match(status, responseDetails) }?.value != null -> {
                // The same filtered search as the condition above, run again to return its value.
                responses.filterKeys { it != HttpStatusCode.Accepted.value }.entries.find { (status, responseDetails) -> match(status, responseDetails) }?.value
            }
            else -> {
                // Reached when only a 202 entry matches, or nothing does. For example, with only
                // {202} present, a "2" lookup returns the 202 entry.
                found
            }
        }
    }

    private fun loadConfig(): RalraroConfig {
        // A missing or nonexistent config file falls back to a default RalraroConfig instead of
        // failing construction.
        return configPath?.takeIf { File(it).exists() }?.let { loadRalraroConfig(it) } ?: RalraroConfig()
    }

    /**
     * Each feature yields status-to-details pairs. toMap keeps the last pair for a repeated
     * status, so later features override earlier ones.
     */
    private fun collectResponseDetails(features: List<Feature>, request: HttpRequest): Map<HttpStatusCodeType, ResponseDetails> {
        return features.asSequence()
            .map(ResponseDetailsByStatus(request))
            .flatMap { it }
            .toMap()
    }

    companion object ResponseHelpers {
        /**
         * Drops blank segments: "/a//b/" gives ["a", "b"], and null gives an empty list.
         */
        fun splitPath(path: String?): List<String> {
            return path?.split("/")?.filter { it.isNotBlank() } ?: emptyList()
        }

        /**
         * Non-object bodies come back unchanged. The new id is parsed with the pattern of the
         * existing id value, so a body lacking idKey ends in the ContractException.
         */
        fun updateBodyId(response: HttpResponse, id: Value, idKey: String, resolver: Resolver): HttpResponse {
            val body = response.body as? JSONObjectValue ?: return response.copy(body = response.body)
            val ogIdValue = body.jsonObject[idKey]

            val updatedValue = ogIdValue?.deepPattern()?.parse(id.toStringLiteral(), resolver)?.let { parsedId ->
                JSONObjectValue(body.jsonObject + mapOf(idKey to parsedId))
            } ?: throw ContractException("Failed to update response body with ID '$id' due to some error. (difference in types of ids / id key not being found in existing response)")
            return response.copy(body = updatedValue)
        }

        fun withOnlyKeys(resp: HttpResponse, body: Value, keys: Set<String>): HttpResponse {
            if (body !is JSONObjectValue) {
                return resp.copy(body = body)
            }

            return resp.copy(body = body.removeKeysNotPresentIn(keys))
        }

        /**
         * "/orders/12/items" gives "/12". A single-segment path gives "/", because index -1 yields
         * null.
         */
        fun getParentPath(request: HttpRequest): String {
            val segments = splitPath(request.path)
            val secondLastSegment = segments.getOrNull(segments.size - 2) ?: ""
            return "/$secondLastSegment"
        }

        /**
         * Reads the x-id-field extension from the response schema, using "id" when it is absent or
         * not a String.
         */
        fun getIdField(scenario: Scenario): String {
            return getExtensionOrDefault(scenario, "x-id-field", "id", String::class.java)
        }

        fun <T> getExtensionOrDefault(scenario: Scenario, key: String, default: T, type: Class<T>): T {
            // Any failure while resolving or casting the schema falls back to the default, as does
            // a value of the wrong type.
            return runCatching {
                val responseBody = scenario.resolver.withCyclePrevention(scenario.httpResponsePattern.body, ResponseBodyHopResolver(scenario))!!
                responseBody as PossibleJsonObjectPatternContainer

                responseBody.extensions.getOrDefault(key, default).takeIf { type.isInstance(it) }?.let(type::cast) ?: default
            }.getOrElse { default }
        }

        fun getLastPathKey(pattern: HttpRequestPattern?): String {
            return pattern?.pathSegmentPatterns?.last()?.key ?: ""
        }

        /**
         * Matches request segments to pattern segments by position. Literal segments and request
         * segments beyond the pattern are skipped. For example, "/orders/12" against
         * "/orders/(id)" gives {id: the parsed 12}.
         */
        fun extractPathParams(request: HttpRequest, scenario: Scenario): Map<String, Value> {
            val pattern = scenario.httpRequestPattern.httpPathPattern ?: return emptyMap()
            val pathSegments = splitPath(request.path)

            return pathSegments.mapIndexedNotNull { index, value ->
                pattern.pathSegmentPatterns.getOrNull(index)?.let { segment ->
                    if(segment.pattern is ExactValuePattern) null else segment.key?.let { key -> key to segment.pattern.parse(value, scenario.resolver) }
                }
            }.toMap()
        }

        /**
         * Returns null when there is no success body pattern, no resolver, or a body that cannot
         * hold a JSON object. The returns inside let exit this function.
         */
        fun getSuccessJsonPattern(details: ResponseDetails): JSONObjectPattern? {
            val successResponse = details.successResponse
            return successResponse?.responseBodyPattern?.let { pattern ->
                val resolver = successResponse.resolver ?: return null
                val responseBodyPattern = resolver.withCyclePrevention(pattern, PatternHopResolver(pattern))
                if (responseBodyPattern !is PossibleJsonObjectPatternContainer) return null

                responseBodyPattern.jsonObjectPattern(resolver)
            }
        }

        /**
         * False for object bodies, for any DELETE, and for a GET array whose first item is an
         * object. A GET with an empty array therefore counts as non-JSON.
         */
        fun isNonJsonBody(response: HttpResponse, method: String?): Boolean {
            val body = response.body
            return (body !is JSONObjectValue) &&
                    (method != "DELETE") &&
                    (method != "GET" || (body !is JSONArrayValue || body.list.firstOrNull() !is JSONObjectValue))
        }

        /**
         * "/orders/12" gives ("/orders", "12"). A one-segment path such as "/orders" gives
         * ("/orders", "orders").
         */
        fun getBaseAndId(request: HttpRequest): Pair<String, String> {
            val pathSegments = splitPath(request.path)
            val base = "/${pathSegments.first()}"
            val id = pathSegments.last()
            return Pair(base, id)
        }

        /**
         * Aligns value types by matching target keys with source values, except for specified exclusions.
         * A source value replaces the target value only if their types match.
         */
        fun alignValueTypes(source: JSONObjectValue, target: JSONObjectValue, keys: Set<String> = emptySet()): Map<String, Value> {
            // Types are compared by exact runtime class. For example, a target number id stays
            // when the source id is a string, and keys found only in the source are not added.
            return target.jsonObject.mapValues { (key, value) ->
                if (key in keys) {
                    value
                } else {
                    val sourceValue = source.jsonObject[key]
                    if (sourceValue != null && sourceValue.javaClass == value.javaClass) sourceValue
                    else value
                }
            }
        }

        /**
         * Aligns value types of the target with the source and adds source values
         * missing from the target that match their key's pattern.
         */
        fun findMissingOptionalValues(source: JSONObjectValue, target: JSONObjectValue, pattern: JSONObjectPattern, resolver: Resolver, keys: Set<String> = emptySet()): Map<String, Value> {
            // A source entry is added only if its key is in the pattern's non-optional key set,
            // its value matches the key's pattern, and the target lacks the key. Such keys never
            // collide with the aligned target entries.
            val nonOptionalSourceKeys = pattern.keysInNonOptionalFormat()
            val optionalValues = source.jsonObject.filterKeys { key ->
                val keyPattern = pattern.patternForKey(key) ?: return@filterKeys false
                key in nonOptionalSourceKeys && source.jsonObject[key]?.let { keyPattern.matches(it, resolver).isSuccess() } == true && key !in target.jsonObject
            }
            return alignValueTypes(source, target, keys) + optionalValues
        }

        fun createBadRequestResponse(pattern: Pattern?, scenario: Scenario?, message: String, statusCode: Int): HttpResponse {
            // Only 4xx codes are accepted; 400 passes and 500 throws.
            if (!statusCode.toString().startsWith("4")) {
                throw IllegalArgumentException("The statusCode should be of 4xx type")
            }

            val warning = "WARNING: The response is in string format since no schema found in the specification for $statusCode response"
            val resolver = scenario?.resolver

            // A JSON body is built only when the pattern can hold a JSON object and a scenario
            // resolver is available. The inner return exits the function directly.
            val responseBody = if (pattern != null && pattern is PossibleJsonObjectPatternContainer && resolver != null) {
                val resolvedPattern = pattern.jsonObjectPattern(resolver)
                val errorMessageKey = findErrorMessageKey(resolvedPattern)

                return if (errorMessageKey != null && resolvedPattern != null) {
                    val generatedBody = resolvedPattern.generate(resolver)
                    // The generated body gets the message under the error key. withoutOptionality
                    // strips the optional marker so the plain key name is written.
                    val updatedBody = generatedBody.jsonObject.plus(
                        withoutOptionality(errorMessageKey) to StringValue(message)
                    )
                    HttpResponse(statusCode, JSONObjectValue(updatedBody))
                } else {
                    HttpResponse(statusCode, message + System.lineSeparator() + warning)
                }
            } else {
                HttpResponse(statusCode, message + System.lineSeparator() + warning)
            }

            return responseBody
        }

        /**
         * Prefers a string field named "message" or "msg", optional or not, then any string field.
         * Returns null when the schema has no string field.
         */
        private fun findErrorMessageKey(pattern: JSONObjectPattern?): String? {
            val patterns = pattern?.pattern
            return patterns?.entries?.find { (key, value) ->
                value is StringPattern && (withoutOptionality(key) in setOf("message", "msg"))
            }?.key ?: patterns?.entries?.find { it.value is StringPattern }?.key
        }

        /**
         * The title is "monitor". For baseUrl "/orders", id "12" and monitor "5", this gives
         * "</monitor/5>;rel=related;title=monitor,</orders/12>;rel=self,</orders/12>;rel=canonical".
         */
        fun buildLinkHeader(baseUrl: String, resourceId: String, monitorId: String): String {
            val resourcePath = "/monitor"
            return "</monitor/$monitorId>;rel=related;title=${resourcePath.substringAfterLast("/")},<$baseUrl/$resourceId>;rel=self,<$baseUrl/$resourceId>;rel=canonical"
        }

        fun createNoAcceptedSchemaException(): ContractException {
            return ContractException("No 202 (Accepted) response schema found for this request as expected by the request header Ralraro-Response-Code.")
        }
    }
}

/*
 * Runs an embedded Netty server that answers each HTTP call from the examples in a list of OpenAPI
 * features, keeping the answers consistent with previously seeded data. Each call is converted to
 * an HttpRequest and matched against every feature's scenarios to build a map from status code to
 * ResponseDetails. A usable 2xx entry yields a generated example response, which the handler for
 * the scenario's method then adjusts. Without a usable 2xx entry, the request falls back to a
 * 400-style answer, and any exceptions become 400 or 500 replies. All method handlers are built
 * around the same `stubs` object, and reloadStubs rebuilds that object and every handler together.
 * The companion object holds helpers for paths, path parameters, JSON body merging, link headers
 * and 4xx bodies.
 */
package io.ralraro.openapi.examples

import io.ktor.http.HttpMethod
import io.ktor.http.HttpStatusCode
import io.ktor.server.application.ApplicationCallPipeline
import io.ktor.server.application.call
import io.ktor.server.application.install
import io.ktor.server.engine.ApplicationEngine
import io.ktor.server.engine.EngineConnectorBuilder
import io.ktor.server.engine.applicationEngineEnvironment
import io.ktor.server.engine.embeddedServer
import io.ktor.server.http.content.staticResources
import io.ktor.server.netty.Netty
import io.ktor.server.plugins.cors.routing.CORS
import io.ktor.server.plugins.doublereceive.DoubleReceive
import io.ktor.server.response.respond
import io.ktor.server.routing.get
import io.ktor.server.routing.routing
import io.ralraro.conversions.OpenApiSpecification
import io.ralraro.core.Feature
import io.ralraro.core.HttpRequest
import io.ralraro.core.HttpRequestPattern
import io.ralraro.core.HttpResponse
import io.ralraro.core.Resolver
import io.ralraro.core.Scenario
import io.ralraro.core.RalraroConfig
import io.ralraro.core.loadRalraroConfig
import io.ralraro.core.log.HttpLogMessage
import io.ralraro.core.log.logger
import io.ralraro.core.pattern.ContractException
import io.ralraro.core.pattern.IgnoreUnexpectedKeys
import io.ralraro.core.pattern.JSONObjectPattern
import io.ralraro.core.pattern.Pattern
import io.ralraro.core.pattern.PossibleJsonObjectPatternContainer
import io.ralraro.core.pattern.StringPattern
import io.ralraro.core.pattern.resolvedHop
import io.ralraro.core.pattern.withoutOptionality
import io.ralraro.core.route.modules.HealthCheckModule.Companion.configureHealthCheckModule
import io.ralraro.core.route.modules.HealthCheckModule.Companion.isHealthCheckRequest
import io.ralraro.core.utilities.exceptionCauseMessage
import io.ralraro.core.value.JSONArrayValue
import io.ralraro.core.value.JSONObjectValue
import io.ralraro.core.value.StringValue
import io.ralraro.core.value.Value
import io.ralraro.mock.ScenarioStub
import io.ralraro.openapi.contract.rules.LogMode
import io.ralraro.stub.ContractAndRequestsMismatch
import io.ralraro.stub.ContractStub
import io.ralraro.stub.CouldNotParseRequest
import io.ralraro.stub.FoundStubbedResponse
import io.ralraro.stub.HttpStubResponse
import io.ralraro.stub.ResponseDetails
import io.ralraro.stub.StubbedResponseResult
import io.ralraro.stub.badRequest
import io.ralraro.stub.endPointFromHostAndPort
import io.ralraro.stub.fakeHttpResponse
import io.ralraro.stub.generateHttpResponseFrom
import io.ralraro.stub.internalServerError
import io.ralraro.stub.ktorHttpRequestToHttpRequest
import io.ralraro.stub.respondToKtorHttpResponse
import io.ralraro.test.LegacyHttpClient
import java.io.File

/** The helpers of the companion, as the stub handlers of this package call them. */
internal val helpers = ContractStubServer

class ContractStubServer(
    host: String = "127.0.0.1",
    port: Int = 9000,
    features: List<Feature>,
    private val configFilePath: String? = null,
    scenarioStubs: List<ScenarioStub> = emptyList(),
    private val timeoutMillis: Long = 2000,
    private val logMode: LogMode = LogMode.ALL
) : ContractStub {

    /**
     * Mutable so reloadStubs can swap it; the /openapi.yaml route and stubResponseFor read
     * whichever list is current when a call arrives.
     */
    private var features: List<Feature> = features
    private val engineEnvironment = applicationEngineEnvironment {
        module {
            // DoubleReceive lets the request body be received more than once within the same call.
            install(DoubleReceive)
            // Any origin and any header are accepted with credentials, for the six listed methods.
            install(CORS) {
                allowMethod(HttpMethod.Options)
                allowMethod(HttpMethod.Get)
                allowMethod(HttpMethod.Post)
                allowMethod(HttpMethod.Put)
                allowMethod(HttpMethod.Delete)
                allowMethod(HttpMethod.Patch)
                allowHeaders { true }
                allowCredentials = true
                allowNonSimpleContentTypes = true
                anyHost()
            }
            routing {
                // Serves files from the classpath folder "swagger-ui" under the root path.
                staticResources("/", "swagger-ui")
                get("/openapi.yaml") {
                    // Only the first feature's spec file is served, with its implicit overlay
                    // applied to the raw text; an empty feature list makes first() throw.
                    val specPath = this@ContractStubServer.features.first().path
                    val overlayContent = OpenApiSpecification.getImplicitOverlayContent(specPath)
                    call.respond(OpenApiSpecification.applyOverlay(File(specPath).readText(), overlayContent))
                }
            }

            // This block runs for each call and reads config and the handler fields only at that
            // time, after construction has assigned them.
            intercept(ApplicationCallPipeline.ApplicationPhase.Call) {
                val httpLogMessage = HttpLogMessage()

                try {
                    val httpRequest = ktorHttpRequestToHttpRequest(call)
                    httpLogMessage.addRequestWithCurrentTime(httpRequest)

                    // Health-check calls leave this interceptor without a response, so the module
                    // set up by configureHealthCheckModule can answer them.
                    if (isHealthCheckRequest(httpRequest)) return@intercept

                    val response = stubResponseFor(httpRequest).response
                    respondToKtorHttpResponse(call, response.response, response.delayInMilliSeconds, this@ContractStubServer.config)

                    httpLogMessage.addResponse(response)
                    // REQUEST_RESPONSE mode logs a preformatted text block from formatLog; every
                    // other mode hands the message object itself to the logger.
                    if(logMode == LogMode.REQUEST_RESPONSE) logger.log(httpLogMessage.formatLog()) else logger.log(httpLogMessage)
                }
                catch (e: ContractException) {
                    val response = badRequest(e.report())

                    httpLogMessage.addResponseWithCurrentTime(response)
                    respondToKtorHttpResponse(call, response)
                }
                catch (e: CouldNotParseRequest) {
                    val response = badRequest("Could not parse request")

                    httpLogMessage.addResponseWithCurrentTime(response)
                    respondToKtorHttpResponse(call, response)
                }
                catch (e: Throwable) {
                    // The 500 body carries the cause message followed by a blank line and the full
                    // stack trace.
                    val response = internalServerError(exceptionCauseMessage(e) + "\n\n" + e.stackTraceToString())

                    httpLogMessage.addResponseWithCurrentTime(response)
                    respondToKtorHttpResponse(call, response)
                }
            }

            configureHealthCheckModule()

            // A single connector binds to the constructor's host and port.
            connectors.add(EngineConnectorBuilder().also {
                it.host = host
                it.port = port
            })
        }
    }
    private val engine: ApplicationEngine = embeddedServer(Netty, engineEnvironment) {
        callGroupSize = 20
    }

    /**
     * The client targets the same host and port this server listens on.
     */
    override val client: LegacyHttpClient = LegacyHttpClient(endPointFromHostAndPort(host, port, null))
    /**
     * Loaded once at construction; reloadStubs reuses it unchanged.
     */
    private val config = loadConfig()
    /**
     * Every handler below receives this same stubs object.
     */
    private var stubs = SeedDataLoader(features, scenarioStubs, config).loadSeedData()
    private var postHandler = ExampleResponseGenerator(stubs, config)
    private var patchHandler = PatchResponseBuilder(stubs, config)
    private var putHandler = PutRequestHandler(stubs)
    private var getHandler = GetResponseBuilder(stubs)
    private var deleteHandler = ResourceRequestHandler(stubs)

    /**
     * Starts the engine and returns it; engine.start() is called without arguments here.
     */
    fun startServer(): ApplicationEngine {
        return engine.start()
    }

    override fun setExpectation(json: String){

    }

    /**
     * Both the grace period and the hard timeout are timeoutMillis.
     */
    override fun close() {
        engine.stop(timeoutMillis, timeoutMillis)
    }

    /**
     * The store is rebuilt first and then every handler, so none of them keeps a reference to the
     * old store; returns this for chaining.
     */
    fun reloadStubs(features: List<Feature>, scenarioStubs: List<ScenarioStub>): ContractStubServer {
        this.features = features
        stubs = SeedDataLoader(features, scenarioStubs, config).loadSeedData()
        postHandler = ExampleResponseGenerator(stubs, config)
        patchHandler = PatchResponseBuilder(stubs, config)
        putHandler = PutRequestHandler(stubs)
        getHandler = GetResponseBuilder(stubs)
        deleteHandler = ResourceRequestHandler(stubs)
        return this
    }

    /**
     * The status map is searched for a 2xx entry with a success response, with non-202 codes
     * preferred. A 202 entry is looked up only when the request asks for an accepted response, and
     * the body pattern of a 404 entry is passed on so not-found replies can follow the spec's
     * schema.
     */
    private fun stubResponseFor(request: HttpRequest) : StubbedResponseResult {
        val responseMap = stubResponseMap(
            features,
            request,
        )


        val successDetails: ResponseDetails = findResponseDetails(responseMap, "2")
                ?: return fallbackResponse(responseMap, request)
        // Example: a map of {201, 202} and a request expecting 202 give successDetails from 201
        // and acceptedDetails from 202.
        val acceptedDetails = if (request.isRequestExpectingAcceptedResponse())
            findResponseDetails(responseMap, HttpStatusCode.Accepted.value.toString()) else null
        // With no 404 entry carrying a success response, the pattern is null and
        // buildClientErrorResponse produces a plain-text body.
        val notFoundPattern = findResponseDetails(
            responseMap, HttpStatusCode.NotFound.value.toString(),
        )?.successResponse?.responseBodyPattern
        val response = buildResponse(request, acceptedDetails, successDetails, notFoundPattern)
        return FoundStubbedResponse(
            HttpStubResponse(
                response,
                contractPath = successDetails.feature.path,
                feature = successDetails.feature,
                scenario = successDetails.successResponse?.scenario,
            )
        )
    }

    /**
     * Generates the example response, then lets the handler for the scenario's method rework it
     * against stored data; a handler result of null keeps the generated response.
     */
    private fun buildResponse(
        request: HttpRequest,
        acceptedDetails : ResponseDetails?,
        successDetails: ResponseDetails,
        pattern: Pattern?
    ): HttpResponse {
        val response = generateHttpResponseFrom(successDetails, request, true)
        val scenario = successDetails.successResponse?.scenario
            ?: return response

        // Bodies that are not JSON objects skip the handlers, except for DELETE and for GET
        // responses that are arrays whose first element is an object.
        if (isNonObjectBody(response, scenario.method)) {
            return response
        }

        val handledResponse = when (scenario.method) {
            "POST" -> {
                try {
                    postHandler.generate(request, response, scenario, successDetails, acceptedDetails)
                }
                catch (e: IllegalArgumentException) {
                    // A handler's IllegalArgumentException becomes a 400; if its message is null,
                    // fallbackResponse has no 400 details and no message, so fakeHttpResponse is
                    // used.
                    fallbackResponse(request = request, message = e.message).response.response
                }
            }

            "PATCH" -> {
                // Requires at least two non-blank path segments, e.g. "/orders/42" gives
                // ["orders","42"]; "/orders" gives one segment, so the generated response is kept.
                if (splitPath(request.path).size > 1)
                    patchHandler.handlePatch(
                        request,
                        getLastPathKey(scenario.httpRequestPattern),
                        successDetails,
                        response,
                        acceptedDetails,
                        scenario
                    ) { buildClientErrorResponse(pattern, scenario, it, 404) }
                else
                    null
            }

            "PUT" -> {
                if (splitPath(request.path).size > 1)
                    putHandler.handlePut(response, request, getLastPathKey(scenario.httpRequestPattern), scenario)
                else
                    null
            }

            "GET" -> {
                // isCollectionGet decides whether the request goes down the collection branch or
                // the single-resource branch.
                when {
                    // collection request
                    getHandler.isCollectionGet(request, scenario) -> getHandler.buildResponse(request, response, scenario) {
                        buildClientErrorResponse(
                            pattern = pattern,
                            scenario = scenario,
                            message = it,
                            statusCode = 404
                        )
                    }

                    // single resource request
                    !getHandler.isCollectionGet(request, scenario) -> {
                        getHandler.buildResponseWithDetails(
                            request, response, scenario, successDetails
                        ) {
                            buildClientErrorResponse(pattern, scenario, it, 404)
                        }
                    }
                    else -> null
                }
            }

            "DELETE" -> deleteHandler.handleRequest(
                request, scenario, response
            ) { buildClientErrorResponse(pattern, scenario, it, 404) }
            else -> null
        }
        // Methods without a handler, and handlers that return null, fall back to the generated
        // example.
        return handledResponse ?: response
    }

    /**
     * Builds a 400 reply. If neither a message nor a 400 entry exists, it delegates to
     * fakeHttpResponse; otherwise the body uses the message, or the distinct report of the 400
     * results.
     */
    private fun fallbackResponse(
        responses: Map<Int, ResponseDetails> = emptyMap(),
        request: HttpRequest,
        message: String? = null
    ): StubbedResponseResult {
        val method = request.method
        // The resource name is the first path segment: "/orders/42".split("/") is ["", "orders",
        // "42"], so index 1 gives "orders".
        val resourceName = request.path?.split("/")?.getOrNull(1)

        // A 400 scenario with the same method and first segment supplies the body schema, even
        // when the status map has no 400 entry.
        val scenario = findScenario(features, method, resourceName, 400)
        val responseDetails = findResponseDetails(responses, "400")

        if (message == null && responseDetails == null)
            return fakeHttpResponse(features, request, config)

        val pattern = scenario?.resolvedResponseBodyPattern()
        val response = buildClientErrorResponse(
            pattern = pattern,
            scenario = scenario,
            message = message ?: responseDetails?.results?.distinctReport().orEmpty(),
            statusCode = 400
        )

        // With no 400 entry, contractPath is an empty string and feature and scenario are null.
        return FoundStubbedResponse(
            HttpStubResponse(
                response = response,
                contractPath = responseDetails?.feature?.path.orEmpty(),
                feature = responseDetails?.feature,
                scenario = responseDetails?.successResponse?.scenario
            )
        )
    }

    /**
     * Returns the first scenario, across all features in order, whose method, first template
     * segment and status all match. The segment comparison is literal, so a template that starts
     * with a parameter segment never equals a concrete resource name.
     */
    private fun findScenario(features: List<Feature>, method: String?, resourceName: String?, status: Int) =
        features.flatMap { it.scenarios }
            .firstOrNull { scenario ->
                val path = scenario.path
                val pathSegments = path.split("/")

                scenario.method == method &&
                        pathSegments.getOrNull(1) == resourceName &&
                        scenario.status == status
            }

    /**
     * exact202 is the first entry, in map order, whose code starts with the prefix and has a
     * success response. With prefix "2" that can be any 2xx. Example with {201, 202}: prefix "2"
     * returns 201 because 202 is filtered out, and prefix "202" returns 202, or retries with "2"
     * when there is no 202. With only {202}, prefix "2" still returns 202.
     */
    private fun findResponseDetails(
        map: Map<Int, ResponseDetails>,
        prefix: String
    ): ResponseDetails? {
        fun match(code: Int, details: ResponseDetails): Boolean =
            code.toString().startsWith(prefix) && details.successResponse != null

        // For 202, try exact 202; otherwise fallback to any 2xx
        val exact202 = map.entries
            .firstOrNull { (code, details) -> match(code, details) }
            ?.value

        // Only the accepted-code lookup may recurse, and it recurses with "2", which cannot
        // recurse again.
        if (prefix == HttpStatusCode.Accepted.value.toString()) {
            return exact202 ?: findResponseDetails(map, "2")
        }

        // prefer the "base" scenario (not 202 unless explicitly requested)
        val nonAccepted = map.entries
            .filter { it.key != HttpStatusCode.Accepted.value }
            .firstOrNull { (code, details) -> match(code, details) }
            ?.value

        return nonAccepted ?: exact202
    }

    /**
     * A null path or a missing file yields a default RalraroConfig.
     */
    private fun loadConfig() =
        if (configFilePath != null && File(configFilePath).exists())
            loadRalraroConfig(configFilePath)
        else
            RalraroConfig()

    /**
     * Merges each feature's status map into one map. When two features produce the same status
     * code, toMap keeps the entry from the later feature. The first and second parts of each
     * result pair become the ResponseDetails' results and success response.
     */
    private fun stubResponseMap(
        features: List<Feature>,
        request: HttpRequest
    ): Map<Int, ResponseDetails> = features.asSequence().map { feature ->
        feature.stubResponseMap(
            request,
            ContractAndRequestsMismatch,
            IgnoreUnexpectedKeys
        ).map { (code, results) ->
            code to ResponseDetails(feature, results.first, results.second)
        }.toMap()
    }.flatMap { responses ->
        responses.entries.map { Pair(it.key, it.value) }
    }.toMap()

    /**
     * Produces a dashed separator, the request line with an optional "to <server>" part and its
     * time, the request indented four spaces, a blank line, and then the response block.
     */
    private fun HttpLogMessage.formatLog(): String {
        val string = StringBuilder()

        val targetServer = this.targetServer.let {
            if (it.isNullOrBlank()) "" else "to $it "
        }

        string.appendLine("--------------------")
        string.appendLine("  Request ${targetServer}at ${this.requestTime}")
        string.appendLine(this.request.toLogString("    "))
        string.appendLine()
        string.appendLine("  Response at ${this.responseTime}")
        string.appendLine(this.response?.toLogString("    "))

        return string.toString()
    }

    companion object {
        /**
         * Drops empty segments, so "/orders/42/" gives ["orders","42"], while null or "/" gives an
         * empty list.
         */
        fun splitPath(path: String?): List<String> = path
            ?.split("/")
            ?.filter { it.isNotBlank() }.orEmpty()

        /**
         * A non-object value becomes the body unchanged; an object keeps only keys in knownKeys.
         */
        fun removeUnknownKeys(response: HttpResponse, value: Value, knownKeys: Set<String>): HttpResponse {
            if (value !is JSONObjectValue)
                return response.copy(body = value)

            val filteredValue = value.removeKeysNotPresentIn(knownKeys)
            return response.copy(body = filteredValue)
        }

        /**
         * Parses the new id with the pattern of the id field's current value, so its type follows
         * the body. Example: if "id" currently holds a number, the value "42" is parsed as a
         * number. A non-object body is returned unchanged, and a missing key or a null parse
         * result throws ContractException.
         */
        fun replaceResponseId(
            response: HttpResponse,
            value: Value,
            idField: String,
            resolver: Resolver
        ): HttpResponse {
            val body = response.body

            if (body !is JSONObjectValue)
                return response.copy(body = response.body)

            val idPattern = body.jsonObject[idField]?.deepPattern()
            val validId = idPattern?.parse(value.toStringLiteral(), resolver)

            if (validId != null)
                return response.copy(body = JSONObjectValue(body.jsonObject + mapOf(idField to validId)))

            throw ContractException("Failed to update response body with ID '$value' due to some error. " +
                    "(difference in types of ids / id key not being found in existing response)"
            )
        }

        /**
         * Returns the second-to-last segment: "/orders/42/items" gives "/42", and a single segment
         * such as "/orders" gives "/" because getOrNull(-1) is null.
         */
        fun getParentPath(request: HttpRequest): String {
            val segments = splitPath(request.path)
            val parent = segments.getOrNull(segments.size - 2).orEmpty()
            return "/$parent"
        }

        /**
         * Reads the "x-id-field" extension from the response body schema, defaulting to "id".
         */
        fun getIdField(scenario: Scenario): String =
            getExtension(scenario, "x-id-field", "id", String::class.java)

        /**
         * Resolves the response body one hop with cycle prevention and reads the named extension.
         * Any failure along the way, including a null result, a wrong cast, or a value of the
         * wrong class, yields the default.
         */
        fun <T> getExtension(scenario: Scenario, name: String, default: T, type: Class<T>): T =
            try {
                val container = scenario.resolver.withCyclePrevention(scenario.httpResponsePattern.body) {
                    resolvedHop(scenario.httpResponsePattern.body, it)
                } as PossibleJsonObjectPatternContainer
                val value = container.extensions.getOrDefault(name, default)
                if (type.isInstance(value)) type.cast(value) else default
            } catch (e: Throwable) {
                default
            }

        fun getLastPathKey(pattern: HttpRequestPattern?): String =
            pattern?.pathSegmentPatterns?.last()?.key ?: ""

        /**
         * Matches template segments to request segments by index. Example: template
         * "/orders/(id:number)" and request "/orders/42" pair "(id:number)" with "42" and map "id"
         * to the value parsed from "42". A segment is skipped when it has no pattern at that
         * index, the request is too short, or parsing fails.
         */
        fun extractPathParams(request: HttpRequest, scenario: Scenario): Map<String, Value> {
            val requestPattern = scenario.httpRequestPattern
            val requestSegments = splitPath(request.path)
            val templateSegments = splitPath(requestPattern.httpPathPattern?.path ?: return emptyMap())

            return templateSegments.mapIndexedNotNull { index, segment ->
                if (!isPathParamSegment(segment)) return@mapIndexedNotNull null

                val paramName = segment
                    .substring(1, segment.length - 1)
                    .split(":")
                    .firstOrNull()
                    ?.takeIf { it.isNotBlank() }
                    ?: return@mapIndexedNotNull null

                val pattern = requestPattern.httpPathPattern?.pathSegmentPatterns?.getOrNull(index)?.pattern
                    ?: return@mapIndexedNotNull null
                val rawValue = requestSegments.getOrNull(index) ?: return@mapIndexedNotNull null

                val typedValue = runCatching { pattern.parse(rawValue, scenario.resolver) }
                    .getOrNull() ?: return@mapIndexedNotNull null

                paramName to typedValue
            }.toMap()
        }

        /**
         * The length check excludes "(:)"; something like "(a:)" still passes.
         */
        fun isPathParamSegment(segment: String): Boolean =
            segment.startsWith("(") && segment.endsWith(")") && segment.contains(":") && segment.length > 3

        /**
         * "/orders/42" gives ("/orders", "42"); a one-segment path returns that segment as both
         * parts, and an empty path makes first() throw.
         */
        fun splitBasePathAndId(request: HttpRequest): Pair<String, String> {
            val segments = splitPath(request.path)
            val basePath = "/${segments.first()}"
            val id = segments.last()

            return basePath to id
        }

        /**
         * True only for bodies that are not JSON objects, except for DELETE, and except for GET
         * when the body is an array whose first element is an object.
         */
        fun isNonObjectBody(response: HttpResponse, method: String?): Boolean {
            val body = response.body
            return body !is JSONObjectValue &&
                    (method != "DELETE") &&
                    (method != "GET" || body !is JSONArrayValue || body.list.firstOrNull() !is JSONObjectValue)
        }

        /**
         * The result has exactly the expected keys. An actual value replaces the expected one only
         * when it is present and of the same runtime class. Example: expected {name: "x"} and
         * actual {name: 5} keep "x". Excluded keys always keep the expected value.
         */
        fun keepCompatibleValues(
            actual: JSONObjectValue,
            expected: JSONObjectValue,
            keysToExclude: Set<String> = emptySet()
        ): Map<String, Value> =
            expected.jsonObject.mapValues { (key, expectedValue) ->
                if (keysToExclude.contains(key))
                    expectedValue
                else {
                    val actualValue = actual.jsonObject[key]
                    when {
                        actualValue == null -> expectedValue
                        actualValue.javaClass != expectedValue.javaClass -> expectedValue
                        else -> actualValue
                    }
                }
            }

        /**
         * Adds actual entries that are absent from expected, whose names appear among the schema's
         * non-optional-form keys, and whose values match that key's pattern. These keys never
         * overlap with the expected keys, so the final sum does not overwrite any of them.
         */
        fun newKeysMatching(
            actual: JSONObjectValue,
            expected: JSONObjectValue,
            jsonPattern: JSONObjectPattern,
            resolver: Resolver,
            keysToSkip: Set<String> = emptySet()
        ): Map<String, Value> {
            val allowedKeys = jsonPattern.keysInNonOptionalFormat()
            val newKeys = actual.jsonObject.filter { (key, value) ->
                allowedKeys.contains(key) &&
                        jsonPattern.patternForKey(key)?.matches(value, resolver)?.isSuccess() == true &&
                        key !in expected.jsonObject
            }

            return keepCompatibleValues(actual, expected, keysToSkip) + newKeys
        }

        fun missingAcceptedSchemaError(): ContractException = ContractException(
            "No 202 (Accepted) response schema found for " +
                    "this request as expected by the request header Ralraro-Response-Code."
        )

        /**
         * "/monitor".substringAfterLast("/") is "monitor", so baseUrl "/orders", id "42" and
         * monitorId "7" give
         * "</monitor/7>;rel=related;title=monitor,</orders/42>;rel=self,</orders/42>;rel=canonical".
         */
        fun buildLinkHeader(baseUrl: String, id: String, monitorId: String): String =
            "</monitor/$monitorId>;rel=related;title=${MonitorPaths.MONITOR_PATH.substringAfterLast("/")}," +
                    "<$baseUrl/$id>;rel=self," +
                    "<$baseUrl/$id>;rel=canonical"

        /**
         * Returns null if the success response, its body pattern or its resolver is missing, or if
         * the one-hop resolution is not an object-pattern container.
         */
        fun getJsonSuccessPattern(details: ResponseDetails): JSONObjectPattern? {
            val successResponse = details.successResponse ?: return null
            val pattern = successResponse.responseBodyPattern ?: return null
            val resolver = successResponse.resolver ?: return null

            val resolvedPattern = resolver.withCyclePrevention(pattern) {
                resolvedHop(pattern, it)
            }
            if (resolvedPattern !is PossibleJsonObjectPatternContainer)
                return null

            return resolvedPattern.jsonObjectPattern(resolver)
        }

        /**
         * Accepts only statuses whose text starts with "4" and throws IllegalArgumentException
         * otherwise. A schema with a string field yields a generated example object in which that
         * field holds the message. Otherwise, when there is no object schema, no resolver or no
         * string field, the body is the message plus a warning in plain text.
         */
        fun buildClientErrorResponse(pattern: Pattern?, scenario: Scenario?, message: String, statusCode: Int):
                HttpResponse {
            if (!statusCode.toString().startsWith("4"))
                throw IllegalArgumentException("The statusCode should be of 4xx type")

            val warningMessage = "WARNING: The response is in string format since no schema found in the specification for $statusCode response"
            val resolver: Resolver? = scenario?.resolver

            return if (pattern !is PossibleJsonObjectPatternContainer || resolver == null) {
                HttpResponse(
                    statusCode,
                    message + System.lineSeparator() + warningMessage
                )
            } else {
                val patternObject = pattern.jsonObjectPattern(resolver)
                val messageKey = findMessageKey(patternObject)

                if (messageKey != null && patternObject != null) {
                    HttpResponse(
                        statusCode,
                        JSONObjectValue(
                            patternObject.generate(resolver).jsonObject + mapOf(
                                withoutOptionality(messageKey) to StringValue(message)
                            )
                        )
                    )
                } else {
                    HttpResponse(
                        statusCode,
                        message + System.lineSeparator() + warningMessage
                    )
                }
            }
        }

        /**
         * Prefers a string-typed key named "message" or "msg", ignoring optionality, and otherwise
         * takes the first string-typed key; returns null when there is none.
         */
        private fun findMessageKey(pattern: JSONObjectPattern?): String? {
            val entries = pattern?.pattern?.entries ?: return null

            return entries.find {
                it.value is StringPattern &&
                        setOf("message", "msg").contains(withoutOptionality(it.key))
            }?.key ?: entries.find { it.value is StringPattern }?.key
        }
    }
}

package io.ralraro.core

import io.ralraro.core.pattern.Pattern
import io.ralraro.core.pattern.UnexpectedKeyCheck
import io.ralraro.core.pattern.resolvedHop
import io.ralraro.mock.ScenarioStub

/** A request and response, with the scenario they match if any. */
data class HttpStubData(val request: HttpRequest, val response: HttpResponse, val scenario: Scenario?)

/** The scenario a stub response is made from. */
class ResponseBuilder(val scenario: Scenario) {
    val responseBodyPattern: Pattern get() = scenario.httpResponsePattern.body
    val resolver: Resolver get() = scenario.resolver
}

/** How a stub names the two sides of a mismatch in its reports. */
interface MismatchMessages {
    fun report(result: Result): String
}

class Results(val results: List<Result>, private val mismatchMessages: MismatchMessages) {
    fun distinctReport(): String = results.filterNot { it.isSuccess() }.map { mismatchMessages.report(it) }.distinct().joinToString(System.lineSeparator())
}

/** One operation of the spec with one of its responses, e.g. "GET /pets/{id} -> 200". */
data class Scenario(
    val httpRequestPattern: HttpRequestPattern,
    val httpResponsePattern: HttpResponsePattern,
    val operationId: String? = null,
    val resolver: Resolver = Resolver(),
) {
    val method: String get() = httpRequestPattern.method
    val path: String get() = httpRequestPattern.httpPathPattern.openApiPath
    val status: Int get() = httpResponsePattern.status
    val name: String get() = "$method $path -> $status"
    val apiDescription: String get() = name
    val requestContentType: String? get() = httpRequestPattern.contentType

    fun isA2xxScenario(): Boolean = status in 200..299

    fun resolvedResponseBodyPattern(): Pattern = resolvedHop(httpResponsePattern.body, resolver)

    /** The keys asked for by the attribute-selection query parameter ("?fields=id,name"), or none. */
    fun fieldsToBeMadeMandatoryBasedOnAttributeSelection(queryParams: QueryParameters): Set<String> =
        queryParams.asMap()[ATTRIBUTE_SELECTION_QUERY_PARAM_KEY]?.split(",")?.map { it.trim() }?.filter { it.isNotEmpty() }?.toSet().orEmpty()

    fun matches(stub: ScenarioStub, resolver: Resolver): Result = Result.all(listOf(
        httpRequestPattern.matches(stub.request, resolver).breadCrumb("REQUEST"),
        httpResponsePattern.matches(stub.response, resolver).breadCrumb("RESPONSE"),
    ))

    fun generate(resolver: Resolver): ScenarioStub =
        ScenarioStub(httpRequestPattern.generate(resolver), httpResponsePattern.generate(resolver))

    fun fix(stub: ScenarioStub, resolver: Resolver): ScenarioStub =
        stub.copy(request = httpRequestPattern.fix(stub.request, resolver), response = httpResponsePattern.fix(stub.response, resolver))
}

/**
 * A spec read into scenarios. stubsFromExamples holds the spec's own named (inline) examples, as
 * request and response pairs under the example name.
 */
data class Feature(
    val name: String,
    val scenarios: List<Scenario>,
    val stubsFromExamples: Map<String, List<Pair<HttpRequest, HttpResponse>>> = emptyMap(),
    val patterns: Map<String, io.ralraro.core.pattern.Pattern> = emptyMap(),
    val dictionary: Map<String, io.ralraro.core.value.Value> = emptyMap(),
) {
    val resolver: Resolver get() = Resolver(patterns, dictionary = dictionary)
    val path: String get() = name
    val specification: String? get() = null
    val sourceProvider: String? get() = null
    val sourceRepository: String? get() = null
    val sourceRepositoryBranch: String? get() = null
    val serviceType: String? get() = "HTTP"

    fun matches(request: HttpRequest, response: HttpResponse): Boolean = matchingStub(request, response).scenario != null

    fun matchingStub(request: HttpRequest, response: HttpResponse): HttpStubData =
        HttpStubData(request, response, scenarios.firstOrNull { it.matches(ScenarioStub(request, response), resolver).isSuccess() })

    /**
     * For each scenario of the request's method and path shape, its status with the match results
     * and, when the request matches it, the scenario to build the response from.
     */
    fun stubResponseMap(request: HttpRequest, mismatchMessages: MismatchMessages, unexpectedKeyCheck: UnexpectedKeyCheck): Map<Int, Pair<Results, ResponseBuilder?>> {
        val matchResolver = resolver.copy(unexpectedKeyCheck = unexpectedKeyCheck)
        return operationsFor(request).associate { scenario ->
                val result = scenario.httpRequestPattern.matches(request, matchResolver)
                scenario.status to (Results(listOf(result), mismatchMessages) to ResponseBuilder(scenario).takeIf { result.isSuccess() })
            }
    }

    /** The scenario with the example's method, path shape and status, whatever the values hold. */
    fun scenarioFor(stub: ScenarioStub): Scenario? = operationsFor(stub.request).firstOrNull { it.status == stub.response.status }

    /** The scenarios of the request's method and path shape, whatever the path's values hold. */
    private fun operationsFor(request: HttpRequest): List<Scenario> =
        scenarios.filter { it.method.equals(request.method, ignoreCase = true) && it.httpRequestPattern.httpPathPattern.matchesStructure(request.path) }

    fun matches(stub: ScenarioStub): Result {
        val candidates = operationsFor(stub.request)
        if (candidates.isEmpty()) return Result.Failure("No operation in the specification matches ${stub.request.method} ${stub.request.path}")
        val scenario = candidates.firstOrNull { it.status == stub.response.status }
            ?: return Result.Failure("The operation ${stub.request.method} ${candidates.first().path} has no response with status ${stub.response.status}")
        return scenario.matches(stub, resolver)
    }
}

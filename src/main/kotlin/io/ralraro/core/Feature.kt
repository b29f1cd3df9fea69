package io.ralraro.core

import io.ralraro.mock.ScenarioStub

/** One operation of the spec with one of its responses, e.g. "GET /pets/{id} -> 200". */
data class Scenario(
    val httpRequestPattern: HttpRequestPattern,
    val httpResponsePattern: HttpResponsePattern,
    val operationId: String? = null,
) {
    val method: String get() = httpRequestPattern.method
    val path: String get() = httpRequestPattern.httpPathPattern.path
    val status: Int get() = httpResponsePattern.status
    val name: String get() = "$method $path -> $status"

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
) {
    val resolver: Resolver get() = Resolver(patterns)

    /** The scenario with the example's method, path shape and status, whatever the values hold. */
    fun scenarioFor(stub: ScenarioStub): Scenario? = scenarios.firstOrNull {
        it.method.equals(stub.request.method, ignoreCase = true) && it.httpRequestPattern.httpPathPattern.matchesStructure(stub.request.path) && it.status == stub.response.status
    }

    fun matches(stub: ScenarioStub): Result {
        val candidates = scenarios.filter { it.method.equals(stub.request.method, ignoreCase = true) && it.httpRequestPattern.httpPathPattern.matchesStructure(stub.request.path) }
        if (candidates.isEmpty()) return Result.Failure("No operation in the specification matches ${stub.request.method} ${stub.request.path}")
        val scenario = candidates.firstOrNull { it.status == stub.response.status }
            ?: return Result.Failure("The operation ${stub.request.method} ${candidates.first().path} has no response with status ${stub.response.status}")
        return scenario.matches(stub, resolver)
    }
}

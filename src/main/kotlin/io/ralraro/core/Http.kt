/*
 * Holds HTTP request and response values and the patterns they are checked against, generated
 * from, or repaired with. A request pattern checks the method first, then the path, headers, query
 * parameters and body, each under its own breadcrumb. Generate builds a message from the patterns
 * alone. Fix keeps what can be repaired and fills in missing mandatory parts. Headers and query
 * parameters share private helpers in which names compare ignoring case and a pattern key ending
 * in "?" is optional.
 */
package io.ralraro.core

import io.ralraro.core.pattern.ExactValuePattern
import io.ralraro.core.pattern.NoBodyPattern
import io.ralraro.core.pattern.StringPattern
import io.ralraro.core.pattern.withoutPatternDelimiters
import io.ralraro.core.value.JSONObjectValue
import io.ralraro.core.pattern.Pattern
import io.ralraro.core.pattern.isPatternToken
import io.ralraro.core.pattern.withoutOptionality
import io.ralraro.core.value.StringValue
import io.ralraro.core.value.Value

/**
 * Equality and hash use only the wrapped map, so two instances with the same parameters are equal.
 */
class QueryParameters(private val params: Map<String, String> = emptyMap()) {
    val keys: Set<String> get() = params.keys
    fun asMap(): Map<String, String> = params
    override fun equals(other: Any?) = other is QueryParameters && other.params == params
    override fun hashCode() = params.hashCode()
    fun isNotEmpty(): Boolean = params.isNotEmpty()
    fun asValueMap(): Map<String, Value> = params.mapValues { StringValue(it.value) }
    fun asJsonMap(): JSONObjectValue = JSONObjectValue(asValueMap())
}

/**
 * Builds the first line, then one "name: value" line per header, then the body after a blank line
 * when its literal text is not empty, and prefixes every line with indent.
 */
private fun logLines(indent: String, firstLine: String, headers: Map<String, String>, body: Value): String =
    (listOf(firstLine) + headers.map { "${it.key}: ${it.value}" } + listOfNotNull(body.toStringLiteral().takeIf { it.isNotEmpty() }?.let { "\n$it" }))
        .joinToString(System.lineSeparator()).prependIndent(indent)

data class HttpRequest(
    val method: String,
    val path: String,
    val headers: Map<String, String> = emptyMap(),
    val queryParams: QueryParameters = QueryParameters(),
    val body: Value = StringValue(""),
) {
    /** How many parts of the request are pattern tokens instead of concrete values. */
    val generality: Int
        get() = body.generality() + (headers.values + queryParams.asMap().values + path.split("/")).count { isPatternToken(it) }

    // Takes the first header named Content-Type in any letter case, or null when there is none.
    fun contentType(): String? = headers.entries.firstOrNull { it.key.equals("Content-Type", ignoreCase = true) }?.value

    /** A request that asks, through the Ralraro-Response-Code header, for the 202 (Accepted) response. */
    fun isRequestExpectingAcceptedResponse(): Boolean =
        headers.entries.any { it.key.equals(RESPONSE_CODE_HEADER, ignoreCase = true) && it.value.trim() == "202" }

    // Query parameters join as "a=1&b=2" behind a "?", with no encoding; for example GET /pets
    // with limit 10 logs "GET /pets?limit=10", and no parameters add nothing.
    fun toLogString(indent: String = ""): String {
        val query = queryParams.asMap().entries.joinToString("&") { "${it.key}=${it.value}" }.let { if (it.isEmpty()) "" else "?$it" }
        return logLines(indent, "$method $path$query", headers, body)
    }
}

/**
 * isRequestExpectingAcceptedResponse compares this name ignoring case and trims the value before
 * comparing it to "202".
 */
const val RESPONSE_CODE_HEADER = "Ralraro-Response-Code"

data class HttpResponse(
    val status: Int,
    val headers: Map<String, String> = emptyMap(),
    val body: Value = StringValue(""),
) {
    /**
     * A text body is wrapped in a StringValue, and the response has no headers.
     */
    constructor(status: Int, body: String) : this(status, emptyMap(), StringValue(body))
    constructor(status: Int, body: Value) : this(status, emptyMap(), body)

    fun toLogString(indent: String = ""): String = logLines(indent, "$status", headers, body)
}

/** Texts keyed by name (headers, query parameters) against patterns; keys ending in "?" are optional. */
private fun matchTexts(texts: Map<String, String>, patterns: Map<String, Pattern>, resolver: Resolver, section: String, allowOthers: Boolean): Result {
    // Each non-optional pattern key with no text of that name, in any case, gives its own missing
    // failure.
    val missing = patterns.keys.filterNot { key -> key.endsWith("?") || texts.keys.any { it.equals(key, ignoreCase = true) } }
        .map { Result.Failure("Expected $section named \"$it\" was missing").breadCrumb(it) }
    // A text's pattern is looked up by the pattern key with its optionality removed. An unknown
    // name passes when allowOthers is set (headers) and fails otherwise (query parameters).
    val checked = texts.map { (name, text) ->
        val pattern = patterns.entries.firstOrNull { withoutOptionality(it.key).equals(name, ignoreCase = true) }?.value
            ?: return@map if (allowOthers) Result.Success() else Result.Failure("The $section named \"$name\" was unexpected").breadCrumb(name)
        pattern.matches(pattern.parse(text, resolver), resolver).breadCrumb(name)
    }
    // Missing and checked results are combined, so every problem is reported, not just the first.
    return Result.all(missing + checked)
}

/**
 * Optional keys are left out only when the resolver asks for mandatory keys alone. Names are
 * written without their optional marker, and values are written as literal text.
 */
private fun generateTexts(patterns: Map<String, Pattern>, resolver: Resolver): Map<String, String> =
    patterns.filterKeys { !it.endsWith("?") || !resolver.onlyMandatoryKeys }
        .entries.associate { withoutOptionality(it.key) to it.value.generate(resolver).toStringLiteral() }

/**
 * Texts with a known pattern are fixed. Unknown ones are kept only with keepOthers. Then every
 * mandatory key still absent is generated; for example, texts {"PAGE": "x"} against {"id",
 * "page?"} keep a fixed PAGE and add a generated id.
 */
private fun fixTexts(texts: Map<String, String>, patterns: Map<String, Pattern>, resolver: Resolver, keepOthers: Boolean): Map<String, String> {
    val kept = texts.mapNotNull { (name, text) ->
        val pattern = patterns.entries.firstOrNull { withoutOptionality(it.key).equals(name, ignoreCase = true) }?.value
            ?: return@mapNotNull if (keepOthers) name to text else null
        name to pattern.fix(pattern.parse(text, resolver), resolver).toStringLiteral()
    }.toMap()
    // Optional keys are never added here, and a key counts as present when any kept name equals it
    // ignoring case.
    return kept + generateTexts(patterns.filterKeys { key -> !key.endsWith("?") && kept.keys.none { it.equals(key, true) } }, resolver)
}

/** One segment of a path: a fixed text, or a parameter with its name as the key. */
data class URLPathSegmentPattern(val pattern: Pattern, val key: String? = null)

/** A path such as "/pets/(id:integer)", with a pattern for each path parameter. */
data class HttpPathPattern(val path: String, val pathParameters: Map<String, Pattern> = emptyMap()) {
    /**
     * Leading and trailing slashes are trimmed before splitting, so "/pets/(id:integer)" gives
     * ["pets", "(id:integer)"] and "/pets/" compares like "/pets".
     */
    private val segments = path.trim('/').split("/")

    /**
     * A segment is a parameter only when it is a pattern token that contains ":", and its name is
     * the text before the colon, for example "id".
     */
    private fun parameterOf(segment: String) = segment.takeIf { isPatternToken(it) && ":" in it }?.let { withoutPatternDelimiters(it).substringBefore(":") }

    /**
     * Blank segments are dropped. A parameter with no pattern in pathParameters falls back to
     * StringPattern, and a fixed segment must match exactly.
     */
    val pathSegmentPatterns: List<URLPathSegmentPattern>
        get() = segments.filter { it.isNotBlank() }.map { segment ->
            parameterOf(segment)?.let { URLPathSegmentPattern(pathParameters[it] ?: StringPattern(), it) } ?: URLPathSegmentPattern(ExactValuePattern(StringValue(segment)))
        }

    /** The path as the spec writes it, e.g. "/pets/{id}". */
    val openApiPath: String get() = "/" + segments.joinToString("/") { segment -> parameterOf(segment)?.let { "{$it}" } ?: segment }

    /** Same number of segments and the same fixed segments, whatever the parameters hold. */
    fun matchesStructure(requestPath: String): Boolean {
        val actual = requestPath.trim('/').split("/")
        // For example, "/pets/12" fits "/pets/(id:integer)" because both have 2 segments, "pets"
        // is equal and the second segment is a parameter; "/pets/12/toys" fails on the count.
        return actual.size == segments.size && segments.zip(actual).all { (expected, value) -> parameterOf(expected) != null || expected == value }
    }

    fun matches(requestPath: String, resolver: Resolver): Result {
        // The structure is checked first, so the zip below pairs each template segment with
        // exactly one request segment.
        if (!matchesStructure(requestPath)) return Result.Failure("Expected path $path, actual was $requestPath")
        // Fixed segments, and parameters without a pattern, add no result; each checked parameter
        // is reported under its name.
        return Result.all(segments.zip(requestPath.trim('/').split("/")).mapNotNull { (expected, text) ->
            val pattern = parameterOf(expected)?.let { pathParameters[it] } ?: return@mapNotNull null
            pattern.matches(pattern.parse(text, resolver), resolver).breadCrumb(parameterOf(expected)!!)
        })
    }

    /**
     * A parameter without a pattern keeps its template text, such as "(id:integer)", in the
     * generated path.
     */
    fun generate(resolver: Resolver): String =
        "/" + segments.joinToString("/") { segment -> parameterOf(segment)?.let { pathParameters[it]?.generate(resolver)?.toStringLiteral() } ?: segment }

    /**
     * zip stops at the shorter list, so extra request segments are dropped. Fixed segments always
     * come from the template.
     */
    fun fix(requestPath: String, resolver: Resolver): String =
        "/" + segments.zip(requestPath.trim('/').split("/")).joinToString("/") { (expected, text) ->
            val pattern = parameterOf(expected)?.let { pathParameters[it] } ?: return@joinToString expected
            pattern.fix(pattern.parse(text, resolver), resolver).toStringLiteral()
        }
}

data class HttpRequestPattern(
    val method: String,
    val httpPathPattern: HttpPathPattern,
    val headersPattern: Map<String, Pattern> = emptyMap(),
    val queryPattern: Map<String, Pattern> = emptyMap(),
    val body: Pattern = NoBodyPattern,
    val contentType: String? = null,
) {
    val pathSegmentPatterns: List<URLPathSegmentPattern> get() = httpPathPattern.pathSegmentPatterns

    fun matches(request: HttpRequest, resolver: Resolver): Result {
        // The method is compared ignoring case, and a mismatch returns at once without checking
        // the other parts.
        if (!request.method.equals(method, ignoreCase = true)) return Result.Failure("Expected method $method, actual was ${request.method}").breadCrumb("METHOD")
        // The path, header, query and body results are all combined, so one call reports every
        // mismatch, each under its breadcrumb.
        return Result.all(listOf(
            httpPathPattern.matches(request.path, resolver).breadCrumb("PATH"),
            matchTexts(request.headers, headersPattern, resolver, "header", allowOthers = true).breadCrumb("HEADERS"),
            matchTexts(request.queryParams.asMap(), queryPattern, resolver, "query param", allowOthers = false).breadCrumb("QUERY-PARAMS"),
            body.matches(request.body, resolver).breadCrumb("BODY"),
        ))
    }

    /**
     * The Content-Type pair is added after the generated headers, so it replaces a generated
     * header with exactly that key.
     */
    fun generate(resolver: Resolver): HttpRequest = HttpRequest(
        method, httpPathPattern.generate(resolver),
        generateTexts(headersPattern, resolver) + listOfNotNull(contentType?.let { "Content-Type" to it }),
        QueryParameters(generateTexts(queryPattern, resolver)), body.generate(resolver),
    )

    /**
     * Unknown headers are kept and unknown query parameters are dropped, in line with matches
     * allowing extra headers but not extra query parameters.
     */
    fun fix(request: HttpRequest, resolver: Resolver): HttpRequest = HttpRequest(
        method, httpPathPattern.fix(request.path, resolver),
        fixTexts(request.headers, headersPattern, resolver, keepOthers = true),
        QueryParameters(fixTexts(request.queryParams.asMap(), queryPattern, resolver, keepOthers = false)),
        body.fix(request.body, resolver),
    )
}

data class HttpResponsePattern(
    val status: Int,
    val headersPattern: Map<String, Pattern> = emptyMap(),
    val body: Pattern = NoBodyPattern,
    val contentType: String? = null,
) {
    fun matches(response: HttpResponse, resolver: Resolver): Result {
        // A wrong status returns at once, so headers and body are checked only for the expected
        // status.
        if (response.status != status) return Result.Failure("Expected status $status, actual was ${response.status}").breadCrumb("STATUS")
        return Result.all(listOf(
            matchTexts(response.headers, headersPattern, resolver, "header", allowOthers = true).breadCrumb("HEADERS"),
            body.matches(response.body, resolver).breadCrumb("BODY"),
        ))
    }

    /**
     * As with requests, a declared content type is added as a Content-Type header after the
     * generated ones.
     */
    fun generate(resolver: Resolver): HttpResponse = HttpResponse(
        status, generateTexts(headersPattern, resolver) + listOfNotNull(contentType?.let { "Content-Type" to it }), body.generate(resolver),
    )

    /**
     * The status always comes from the pattern, and unlike generate no Content-Type header is
     * added.
     */
    fun fix(response: HttpResponse, resolver: Resolver): HttpResponse =
        HttpResponse(status, fixTexts(response.headers, headersPattern, resolver, keepOthers = true), body.fix(response.body, resolver))
}

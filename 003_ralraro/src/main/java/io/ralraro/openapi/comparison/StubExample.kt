/*
 * Pairs a request with a label that says where it came from. Each example can list its request
 * keys, split its path into segments and compare itself with other examples. Header, query, path
 * and body keys all use prefixes of the form "REQUEST.<section>". Top-level functions build
 * examples from a feature's spec examples and from file stubs, order them by source label and
 * group those that share a key.
 */
package io.ralraro.openapi.comparison

import io.ralraro.core.Feature
import io.ralraro.core.HttpRequest
import io.ralraro.core.value.JSONArrayValue
import io.ralraro.core.value.JSONObjectValue
import io.ralraro.core.value.Value
import io.ralraro.mock.ScenarioStub
import io.ralraro.openapi.support.displayPath
import io.ralraro.openapi.support.headersSection
import io.ralraro.openapi.support.pathSection
import io.ralraro.openapi.support.queryParamsSection

data class StubExample(val source: String, val request: HttpRequest) {
    fun describe(includePath: Boolean = false): String {
        // The Content-Type suffix is added only when that header is present, e.g. "POST
        // (Content-Type: application/json)".
        val contentType = if (request.headers["Content-Type"] != null) " (Content-Type: ${request.headers["Content-Type"]})" else ""
        return if (includePath) "${request.method} ${request.path}$contentType" else "${request.method}$contentType"
    }

    fun getRequestKeys(): Set<String> {
        // Body keys come from collectKeys, while query and header keys are the map keys
        // themselves, each with its section prefix.
        val bodyKeys = collectKeys(request.body).map { "${requestBodyPrefix()}.$it" }.toSet()
        val queryKeys = request.queryParams.keys.map { "${requestQueryPrefix()}.$it" }
        val headerKeys = request.headers.keys.map { "${requestHeaderPrefix()}.$it" }
        return bodyKeys + queryKeys + headerKeys
    }

    fun getPathOrRoot(): String {
        // A null or blank path is treated as the root "/".
        val path = request.path ?: ""
        return path.ifBlank { "/" }
    }

    /**
     * "/" is special-cased to 1 because splitting it gives two empty strings. Otherwise the
     * leading slash adds an empty first segment, so "/a/b" counts as 3.
     */
    fun pathSegmentCount(): Int {
        return when (getPathOrRoot()) {
            "/" -> 1
            else -> getPathSegments().size
        }
    }

    fun matchesRequest(other: StubExample): Boolean {
        // Headers, query params, path and body are checked in that order, and the first mismatch
        // stops the check.
        return compareStringMaps(this.request.headers, other.request.headers)
                && compareStringMaps(this.request.queryParams.asMap(), other.request.queryParams.asMap())
                && pathsMatch(this, other)
                && compareValues(this.request.body, other.request.body)
    }

    private fun pathsMatch(first: StubExample, second: StubExample): Boolean {
        // A different segment count rejects the pair before the index maps are compared.
        if (first.pathSegmentCount() != second.pathSegmentCount()) return false
        return compareStringMaps(first.getPathIndexMap(), second.getPathIndexMap())
    }

    // Dotted key paths of a JSON value; array-valued keys get a "[]" suffix.
    private fun collectKeys(value: Value): Set<String> {
        return when (value) {
            is JSONObjectValue -> value.jsonObject.flatMap { (key, child) ->
                val name = if (child is JSONArrayValue) "$key[]" else key
                // Scalars, empty objects and empty arrays produce no child keys, so the key name
                // stands alone. For {"a":{"b":1},"c":[{"d":2}]} this gives "a.b" and "c[].d".
                collectKeys(child).map { "$name.$it" }.takeIf { it.isNotEmpty() } ?: setOf(name)
            }.toSet()
            is JSONArrayValue -> value.list.flatMap { collectKeys(it) }.toSet()
            else -> emptySet()
        }
    }

    private fun getPathSegments(): List<String> { return getPathOrRoot().split("/") }
    private fun getPathIndexMap(): Map<String, String> {
        // Segments are keyed by position, so "/a/b" becomes {"[0]":"", "[1]":"a", "[2]":"b"}.
        return getPathSegments().withIndex().associate { "[${it.index}]" to it.value }
    }

    fun compareWith(others: List<StubExample>): List<CompetingInfo> {
        // This example comes first, followed by the others in their given order.
        val allExamples = listOf(this) + others
        val headerColumns = columnsFromMaps(allExamples.map { it.request.headers }, requestHeaderPrefix())
        val queryColumns = columnsFromMaps(allExamples.map { it.request.queryParams.asMap() }, requestQueryPrefix())
        val pathColumns = columnsFromMaps(allExamples.map { it.getPathIndexMap() }, requestPathPrefix())
        val bodyColumns = columnsFromValues(allExamples.map { it.request.body }, requestBodyPrefix())
        // Every column's sources are replaced with the labels of all compared examples, in that
        // same order.
        return (headerColumns + queryColumns + pathColumns + bodyColumns).map {
            it.copy(sources = allExamples.map { ex -> ex.source })
        }
    }
}

fun Pair<Feature, List<ScenarioStub>>.toStubExamples(): List<StubExample> {
    val (feature, stubsFromFiles) = this

    // Only the request of each spec example is kept, labelled with its example key and the feature
    // name.
    val stubsFromSpecExamples = feature.stubsFromExamples.flatMap { (sourceKey, stubs) ->
        stubs.map { (request, _) -> "example named '${sourceKey}' in spec '${feature.name}'" to request }
    }.map { (source, request) -> StubExample(source, request) }

    val unwrappedStubsFromFiles = stubsFromFiles.map { StubExample("example in file '${it.filePath.displayPath()}'",it.request) }

    return (stubsFromSpecExamples + unwrappedStubsFromFiles).sortedBy { it.source }
}
fun <K> List<StubExample>.groupDuplicates(
    keySelector: (StubExample) -> K
): Map<K, List<StubExample>> {
    // Only keys shared by more than one example are kept, and each group is sorted by source
    // label.
    return groupBy(keySelector)
        .filter { it.value.size > 1 }
        .mapValues { (_, v) -> v.sortedBy { it.source } }
}

private fun requestHeaderPrefix(): String { return withRequestPrefix(headersSection()) }
private fun requestQueryPrefix(): String { return withRequestPrefix(queryParamsSection()) }
fun requestPathPrefix(): String { return withRequestPrefix(pathSection()) }
private fun requestBodyPrefix(): String { return withRequestPrefix("BODY") }
/**
 * For example, the section "BODY" becomes "REQUEST.BODY".
 */
private fun withRequestPrefix(section: String): String { return "REQUEST.$section" }

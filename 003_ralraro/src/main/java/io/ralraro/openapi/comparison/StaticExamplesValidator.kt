/*
 * Runs after static examples load and finds groups of examples whose requests could match the same
 * incoming request. It reports those groups at ERROR or WARNING severity. Examples are bucketed by
 * description, request keys and request generality, and only examples within one bucket are
 * compared pairwise. Finding competing examples makes the result fail only in strict mode.
 */
package io.ralraro.openapi.comparison

import io.ralraro.core.Feature
import io.ralraro.core.Result
import io.ralraro.core.lifecycle.AfterLoadingStaticExamples
import io.ralraro.core.lifecycle.ExamplesUsedFor
import io.ralraro.mock.ScenarioStub

class StaticExamplesValidator(private val strictMode: Boolean) : AfterLoadingStaticExamples {
    override fun call(
        examplesUsedFor: ExamplesUsedFor,
        examples: List<Pair<Feature, List<ScenarioStub>>>,
    ): Result {
        // Examples loaded for tests are not checked and always succeed.
        if (examplesUsedFor == ExamplesUsedFor.Test) return Result.Success()

        val reporter = CompetingExamplesReporter(getSeverity())
        val competingExamples = groupExamples(examples)
        if (competingExamples.isNotEmpty()) {
            reporter.reportCompetingExamples(competingExamples)
        }

        return buildResult(competingExamples.isNotEmpty())
    }

    fun groupExamples(examples: List<Pair<Feature, List<ScenarioStub>>>): List<ExampleGroup> {
        val stubExamples = examples.flatMap { it.toStubExamples() }

        // Each nested groupBy narrows a bucket further, so pairwise matching only runs inside the
        // final buckets. Each compatible set found becomes one ExampleGroup.
        return stubExamples
            .groupBy { it.describe() }
            .values.asSequence()
            .flatMap { it.groupBy { it.getRequestKeys() }.values }
            .flatMap { it.groupBy { it.request.generality }.values }
            .flatMap { it.findCompatibleSets() }
            .map { ExampleGroup(it) }
            .toList()
    }

    // All unordered pairs of elements, each as a two-element list
    private fun <T> List<T>.combinePairs(): List<List<T>> {
        // For [a, b, c] this yields [a, b], [a, c] and [b, c]. A two-element list is returned
        // whole as its only pair, and fewer than two elements give no pairs.
        val r = 2
        if (r > this.size) return emptyList()
        if (r == this.size) return listOf(this)

        val result = mutableListOf<List<T>>()
        this.addCombinations(result, emptyList(), 0, r)
        return result
    }

    /**
     * Each element is first included and then skipped, so combinations come out in list order. A
     * branch stops once it holds size elements or runs out of elements.
     */
    private fun <T> List<T>.addCombinations(result: MutableList<List<T>>, current: List<T>, start: Int, size: Int) {
        if (current.size == size) {
            result.add(current.toList())
            return
        }
        if (start >= this.size) return

        this.addCombinations(result, current + this[start], start + 1, size)
        this.addCombinations(result, current, start + 1, size)
    }

    private fun List<StubExample>.findCompatibleSets(): List<Set<StubExample>> {
        val matchingPairs = this.findMatchingPairs()
        // For example, if a, b and c all match each other, a's partners are [b, c]. Because (b, c)
        // is also a matching pair, a's set is {a, b, c}. Keys b and c produce the same set, and
        // distinct keeps one copy.
        val setsPerKey = matchingPairs.groupByFirst().buildSetsPerKey(matchingPairs)

        return setsPerKey
            .map { (key, sets) -> sets + key }
            .distinct()
    }

    private fun Map<StubExample, List<StubExample>>.buildSetsPerKey(
        matchingPairs: Set<Pair<StubExample, StubExample>>,
    ): Map<StubExample, Set<StubExample>> = mapValues { (_, values) ->
        if (values.size == 1) {
            values.toSet()
        } else {
            values.combinePairs()
                .map { Pair(it.first(), it.last()) }
                .filter { it in matchingPairs }
                .flatMap { listOf(it.first, it.second) }
                .toSet()
        }
    }

    private fun Set<Pair<StubExample, StubExample>>.groupByFirst(): Map<StubExample, List<StubExample>> {
        return groupBy { it.first }.mapValues { it.value.map { pair -> pair.second }.distinct() }
    }

    // Matching pairs are recorded in both directions
    private fun List<StubExample>.findMatchingPairs(): Set<Pair<StubExample, StubExample>> {
        // Each unordered pair is tested once with matchesRequest and then stored in both orders,
        // so every matching example appears as a key in groupByFirst.
        return this.combinePairs()
            .map { Pair(it.first(), it.last()) }
            .filter { (stub1, stub2) -> stub1.matchesRequest(stub2) }
            .flatMap { listOf(it, Pair(it.second, it.first)) }
            .toSet()
    }

    private fun getSeverity(): String = if (strictMode) "ERROR" else "WARNING"

    private fun buildResult(hasErrors: Boolean): Result {
        // Without strict mode, competing examples are only reported and the result is still
        // Success.
        return if (hasErrors && strictMode) Result.Failure() else Result.Success()
    }
}

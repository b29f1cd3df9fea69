/*
 * Wraps competing stub examples, which must be non-empty because `first()` throws otherwise; the
 * first example is compared against the rest.
 */
package io.ralraro.openapi.comparison

class ExampleGroup(private val examples: Set<StubExample>) {
    fun firstDescription(): String = examples.first().describe(includePath = true)

    fun sortedSources(): List<String> = examples.map(StubExample::source).sorted()

    fun competingInfos(): List<CompetingInfo> = examples.first().compareWith(examples.drop(1))
}

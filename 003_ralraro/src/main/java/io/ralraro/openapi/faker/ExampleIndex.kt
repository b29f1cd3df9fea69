package io.ralraro.openapi.faker

internal class ExampleIndex {

    private val entriesByKey = mutableMapOf<String, MutableList<ExampleEntry>>()

    /**
     * Indexes in reverse: each example value maps to every context key and value index it came
     * from, and duplicates are kept.
     */
    fun addEntries(contextKey: String, valueIndex: Int, exampleValues: Collection<String>) {
        exampleValues.forEach { value ->
            entriesByKey.getOrPut(value) { mutableListOf() }.add(
                ExampleEntry(contextKey, valueIndex)
            )
        }
    }

    fun getSnapshot(): Map<String, List<ExampleEntry>> {
        // Copies each list so later additions do not show up in a snapshot already returned.
        return entriesByKey.mapValues { (_, entries) -> entries.toList() }
    }
}

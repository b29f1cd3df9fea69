package io.ralraro.openapi.faker

internal class ExampleIndex {

    private val entriesByContext = mutableMapOf<String, MutableList<ExampleEntry>>()

    /**
     * Indexes in reverse: each context maps to every key and position it came from, and
     * duplicates are kept.
     */
    fun addEntries(key: String, position: Int, contexts: Collection<String>) {
        contexts.forEach { context ->
            entriesByContext.getOrPut(context) { mutableListOf() }.add(
                ExampleEntry(key, position)
            )
        }
    }

    fun getSnapshot(): Map<String, List<ExampleEntry>> {
        // Copies each list so later additions do not show up in a snapshot already returned.
        return entriesByContext.mapValues { (_, entries) -> entries.toList() }
    }
}

package io.ralraro.openapi.faker

internal class ContextualEntryStore<V> {
    private val entriesByKey = mutableMapOf<String, MutableList<ContextEntry<V>>>()

    private class PriorityComparator<V> : Comparator<ContextEntry<V>> {
        override fun compare(a: ContextEntry<V>, b: ContextEntry<V>): Int {
            // Since false orders before true, entries with prioritize false come first, and the
            // stable sort keeps insertion order among equal flags.
            return compareValues(a.prioritize, b.prioritize)
        }
    }


    fun addEntry(key: String, entry: ContextEntry<V>): Int  {
        val list = entriesByKey.getOrPut(key) { mutableListOf() }
        list.add(entry)
        // Returns the entry's position in its key's list, valid only until later entries are added
        // to that key.
        return list.lastIndex
    }

    fun getSortedEntries(): Map<String, List<ContextEntry<V>>> {
        return entriesByKey.mapValues { (_, entries) ->
            entries.sortedWith(PriorityComparator())
        }
    }
}

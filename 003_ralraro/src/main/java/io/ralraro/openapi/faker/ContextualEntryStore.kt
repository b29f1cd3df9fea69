package io.ralraro.openapi.faker

internal class ContextualEntryStore<V> {
    private val entriesByKey = mutableMapOf<String, MutableList<ContextEntry<V>>>()

    private class PriorityComparator<V> : Comparator<ContextEntry<V>> {
        override fun compare(a: ContextEntry<V>, b: ContextEntry<V>): Int {
            // Entries with prioritize true come first, and the stable sort keeps insertion order
            // among equal flags.
            return compareValues(b.prioritize, a.prioritize)
        }
    }


    fun addEntry(key: String, entry: ContextEntry<V>): Int  {
        val list = entriesByKey.getOrPut(key) { mutableListOf() }
        list.add(entry)
        // Returns the entry's position in its key's list in insertion order; sortedPosition gives
        // its place among the sorted entries.
        return list.lastIndex
    }

    fun sortedPosition(key: String, position: Int): Int {
        val entries = entriesByKey.getValue(key)
        return entries.sortedWith(PriorityComparator()).indexOfFirst { it === entries[position] }
    }

    fun getSortedEntries(): Map<String, List<ContextEntry<V>>> {
        return entriesByKey.mapValues { (_, entries) ->
            entries.sortedWith(PriorityComparator())
        }
    }
}

package io.ralraro.openapi.faker

class Builder<V>(
    private val keyResolver: AliasResolver = AliasResolver()
) {

    companion object {
        fun <V> create(keyResolver: AliasResolver, mutator: (Builder<V>) -> Unit): MatchIndex<V> =
            Builder<V>(keyResolver).also(mutator).build()
    }

    private val positionIndex = PositionIndex()
    private val entryStore = ContextualEntryStore<V>()
    private val contextIndex = ExampleIndex()

    /**
     * One key and context set may expand into several rules, and each adds its own entry.
     */
    fun addValues(key: String, contexts: Collection<String>, value: V): Builder<V> =
        keyResolver.resolve(key, contexts).fold(this) { acc, m -> acc.addRule(m, value) }

    fun build(): MatchIndex<V> =
        MatchIndex(entryStore.getSortedEntries(), contextIndex.getSnapshot().mapValues { (_, pairs) ->
            pairs.map { ExampleEntry(it.key, entryStore.sortedPosition(it.key, it.position)) }
        }, positionIndex.getPositions(), keyResolver)

    /**
     * A rule's negative flag is stored inverted on the entry.
     */
    private fun addRule(m: MatchRule, value: V): Builder<V> {
        val bits = positionIndex.bitsFor(m.contexts)
        val index = entryStore.addEntry(m.key, ContextEntry(bits, value, !m.isNegative))
        // The position recorded here is the entry's index under its key, which build turns into
        // its index among the sorted entries, the bit that positionsFor later sets.
        contextIndex.addEntries(m.key, index, m.contexts)
        return this
    }

}

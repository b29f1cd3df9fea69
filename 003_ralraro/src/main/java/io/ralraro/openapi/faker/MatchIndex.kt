package io.ralraro.openapi.faker

import java.util.BitSet

/**
 * Index of values stored under a key together with the contexts they apply to.
 *
 * Build via [Builder.create] or [createBuilder].
 */
class MatchIndex<V>(
    private val entriesByKey: Map<String, List<ContextEntry<V>>>,
    private val pairsByName: Map<String, List<ExampleEntry>>,
    private val positionByName: Map<String, Int>,
    private val resolver: AliasResolver,
) {

    companion object {
        fun <V> createBuilder() = Builder<V>()
    }

    /**
     * Resolve [key] against [contexts], either returning a full set of values if there is a match
     * or null if there isn't one
     */
    fun search(key: String, contexts: Collection<String>): List<V>? =
        resolver.resolve(key, contexts)
            .sortedWith(compareBy { matchRule: MatchRule -> matchRule.isNegative })
            .firstNotNullOfOrNull { collectValues(it.lookupKey, it.queryContexts) }


    /**
     * Null means the key has no entries, which lets the search go on to the next rule.
     */
    private fun collectValues(key: String, contexts: Collection<String>): List<V>? =
        entriesFor(key)?.let { entries ->
            val q = bitsFor(contexts)
            val candidates = intersectBits(entries.size, key, contexts)
            valuesFor(entries, candidates, q)
        }

    private fun entriesFor(key: String): List<ContextEntry<V>>? = entriesByKey[key]

    private fun bitsFor(names: Collection<String>): BitSet =
        BitSet().also { bs -> names.forEach { n -> positionByName[n]?.let(bs::set) } }

    // Contexts without known pairs do not narrow the result; with none left, every entry is a candidate
    private fun intersectBits(size: Int, key: String, contexts: Collection<String>): BitSet {
        val sets = contexts.mapNotNull { positionsFor(it, key, size) }
        // For example, with size 3 and no narrowing contexts, bits 0, 1 and 2 are all set.
        return if (sets.isEmpty()) BitSet(size).apply { set(0, size) }
        else sets.reduce { acc, bits -> acc.apply { and(bits) } }
    }

    private fun positionsFor(ctx: String, key: String, size: Int): BitSet? {
        // Null means the context has no pairs at all, so it is skipped; an empty set means it has
        // pairs, but none for this key, and that removes every candidate.
        return pairsByName[ctx]?.let { pairs ->
            val bits = BitSet(size)
            pairs.forEach { p ->
                if (p.key == key) { bits.set(p.position) }
            }
            bits
        }
    }

    private fun valuesFor(entries: List<ContextEntry<V>>, candidates: BitSet, q: BitSet): List<V> {
        val first = candidates.nextSetBit(0)
        // When no candidate is left, every value under the key is returned in stored order instead
        // of nothing.
        if (first == -1) return entries.map { it.value }
        return generateSequence(first) { i -> candidates.nextSetBit(i + 1).takeIf { it >= 0 } }
            .map { i -> entries[i] to cardinalityAfterAnd(entries[i].contextBits, q) }
            .toList()
            .sortedBy { it.second }
            .map { it.first.value }
    }

    private fun cardinalityAfterAnd(entryBits: BitSet, q: BitSet): Int =
        (entryBits.clone() as BitSet).apply { and(q) }.cardinality()

}

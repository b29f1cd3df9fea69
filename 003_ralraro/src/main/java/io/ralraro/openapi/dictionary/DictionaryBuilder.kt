/*
 * Builds a string-keyed dictionary of values on a DataNode.NodeData tree, one value at a time.
 * Each withDictionaryValue call returns a new builder. When a key already holds data, the existing
 * values that still match the given pattern are merged with the incoming ones into one array.
 * candidateValues compares the nesting depth of an existing array with the list pattern's depth to
 * decide whether to test the array whole or element by element.
 */
package io.ralraro.openapi.dictionary

import io.ralraro.core.Resolver
import io.ralraro.core.pattern.ListPattern
import io.ralraro.core.pattern.Pattern
import io.ralraro.core.pattern.resolvedHop
import io.ralraro.core.value.JSONArrayValue
import io.ralraro.core.value.Value
import io.ralraro.openapi.tree.DataNode

data class DictionaryBuilder(
    private val baseData: DataNode.NodeData = DataNode.NodeData(),
    private val wrapInArray: Boolean = true
) {
    fun withDictionaryValue(pattern: Pattern, value: Value, resolver: Resolver, key: String): DictionaryBuilder {
        val wrappedValue: Value = when {
            // When wrapped, a lone value becomes a one-element array, so on a clash asSet yields
            // that value itself.
            wrapInArray -> JSONArrayValue(listOf(value))
            else -> value
        }

        val data =
            runCatching {
                // On a clash, keep the existing values that match the pattern and add the incoming ones
                baseData.put(key, wrappedValue) { current, incoming ->
                    JSONArrayValue((matchingValues(current, pattern, resolver) + incoming.asSet()).toList())
                }
            }.getOrElse {
                throw InvalidDictionaryValueException(key, wrappedValue)
            }

        // The builder is not changed in place; only the returned copy holds the new value.
        return copy(baseData = data)
    }

    fun getDictionary(): Map<String, Value> = baseData.toJsonObject().jsonObject

    fun valueFor(key: String): Value? = baseData.find(key)?.toValue()

    private fun matchingValues(value: Value, pattern: Pattern, resolver: Resolver): Set<Value> {
        return candidateValues(value, pattern, resolver).filter { pattern.matches(it, resolver).isSuccess() }.toSet()
    }

    // Splits an array into its elements only when it is nested deeper than the list pattern expects
    private fun candidateValues(value: Value, pattern: Pattern, resolver: Resolver): Set<Value> {
        if (value !is JSONArrayValue) return setOf(value)

        if (pattern !is ListPattern) return value.list.toSet()

        // Counts list levels after resolving each hop. A list of lists of strings gives 2, so a
        // value [[x]] (depth 2) is tested whole, while [[[x]]] (depth 3) is split into its
        // elements.
        val patternDepth = pattern.nestingDepth { candidate ->
            (resolvedHop(candidate, resolver) as? ListPattern)?.pattern?.let(::listOf)
        }

        val valueDepth = value.nestingDepth { (it as? JSONArrayValue)?.list }

        return when {
            valueDepth > patternDepth -> value.list.toSet()
            else -> setOf(value)
        }
    }

    // Depth of nesting: 0 when there are no children, else 1 plus the deepest child
    private fun <T> T.nestingDepth(children: (T) -> List<T>?): Int =
        children(this)?.let { list ->
            when {
                // An empty list counts as one level, so [] has depth 1.
                list.isEmpty() -> 1
                else -> 1 + list.maxOf { it.nestingDepth(children) }
            }
        } ?: 0

    private fun Value.asSet(): Set<Value> = when (this) {
        is JSONArrayValue -> list.toSet()
        else -> setOf(this)
    }

    companion object {
        private val keepLast: (Value, Value) -> Value = { _, value -> value }

        fun create(map: Map<String, Value>): DictionaryBuilder = DictionaryBuilder(DataNode.fromMap(map, keepLast))
    }
}

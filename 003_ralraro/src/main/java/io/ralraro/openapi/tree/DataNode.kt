/*
 * Builds an immutable tree of values keyed by dotted paths, and turns it back into a JSON object.
 * Paths are split into segments by useSwaggerPath, and put walks them through NodeData children to
 * a LeafData. A second value that lands on an existing leaf is merged with the caller's combine
 * function. Every put returns a new node instead of changing the receiver.
 */
package io.ralraro.openapi.tree

import io.ralraro.core.value.JSONObjectValue
import io.ralraro.core.value.Value

sealed class DataNode {
    companion object {
        /**
         * Objects become NodeData recursively; any other value becomes a single leaf.
         */
        fun fromValue(value: Value, combine: (Value, Value) -> Value): DataNode {
            return when (value) {
                is JSONObjectValue -> fromMap(value.jsonObject, combine)
                else -> LeafData(value)
            }
        }

        fun fromMap(map: Map<String, Value>, combine: (Value, Value) -> Value): NodeData {
            // Each key goes through put(String), so a key such as "a.b" nests under "a" instead of
            // staying flat.
            return map.entries.fold(NodeData()) { node, (key, value) ->
                node.put(key, value, combine)
            }
        }
    }

    abstract fun put(path: String, value: Value, combine: (Value, Value) -> Value): DataNode
    protected abstract fun put(path: List<String>, value: Value, combine: (Value, Value) -> Value): DataNode
    fun find(path: String): DataNode? = path.useSwaggerPath { lookup(it) }
    protected abstract fun lookup(path: List<String>): DataNode?
    // Splits a dotted path into segments; empty segments become "*"
    protected fun <T> String.useSwaggerPath(block: (List<String>) -> T): T = this.split(".").map { it.ifEmpty { "*" } }.let(block)
    abstract fun toValue(): Value

    data class NodeData(
        val data: Map<String, DataNode> = mapOf()
    ): DataNode() {
        override fun put(path: List<String>, value: Value, combine: (Value, Value) -> Value): DataNode = putPath(path, value, combine)
        override fun put(path: String, value: Value, combine: (Value, Value) -> Value): NodeData = path.useSwaggerPath { putPath(it, value, combine) }
        protected fun putPath(path: List<String>, value: Value, combine: (Value, Value) -> Value): NodeData {
            // Reached when a value lands on a key that already holds a NodeData, so merging into
            // an object node throws.
            if (path.isEmpty()) throw IllegalArgumentException("Cannot insert into NodeData with empty path")

            val key = path.first()
            val remainingPath = path.drop(1)
            val newChild = if (remainingPath.isEmpty()) {
                // A last segment that already holds a leaf calls combine(old, new); an absent key
                // is built fresh from the value.
                data[key]?.put(remainingPath, value, combine) ?: fromValue(value, combine)
            } else {
                (data[key] ?: NodeData()).put(remainingPath, value, combine)
            }

            // The map plus copy leave this node unchanged, so callers must keep the returned node.
            return this.copy(data = data + (key to newChild))
        }

        override fun lookup(path: List<String>): DataNode? {
            if (path.isEmpty()) return this
            // For "a.b", this looks up "a" here and then ["b"] inside that child; a missing key
            // gives null.
            return data[path.first()]?.lookup(path.drop(1))
        }

        fun toJsonObject(): JSONObjectValue {
            // Each child converts itself, so nested NodeData become nested JSON objects.
            return JSONObjectValue(data.mapValues { (_, value) -> value.toValue() })
        }

        override fun toValue(): Value {
            return toJsonObject()
        }
    }

    class LeafData(
        val value: Value
    ): DataNode() {
        override fun put(path: List<String>, value: Value, combine: (Value, Value) -> Value): DataNode = putPath(path, value, combine)
        override fun put(path: String, value: Value, combine: (Value, Value) -> Value): LeafData = path.useSwaggerPath { putPath(it, value, combine) }
        protected fun putPath(path: List<String>, value: Value, combine: (Value, Value) -> Value): LeafData {
            if (path.isNotEmpty()) error("Cannot insert into LeafData with non-empty path, got $path")
            // The existing value is passed first and the incoming value second.
            return LeafData(combine(this.value, value))
        }

        override fun lookup(path: List<String>): DataNode? {
            // A leaf has no children, so any remaining segment means the path does not exist.
            return if (path.isEmpty()) this else null
        }

        override fun toValue(): Value {
            return value
        }
    }
}

/*
 * Holds nested values as an immutable tree addressed by dotted paths. fromMap folds each map entry
 * into an empty BranchNode through insert, so a key like "a.b" becomes nested branches. toValue
 * turns the tree back into JSON objects. Every insert returns a new tree. When a path ends on an
 * existing leaf, combine merges the old and new values.
 */
package io.ralraro.openapi.tree

import io.ralraro.core.value.JSONObjectValue
import io.ralraro.core.value.Value

sealed class ValueNode {
    companion object {
        /**
         * JSON objects become branches whose keys are again split on dots; any other value becomes
         * a leaf.
         */
        fun fromValue(value: Value, combine: (Value, Value) -> Value): ValueNode {
            return when (value) {
                is JSONObjectValue -> fromMap(value.jsonObject, combine)
                else -> LeafNode(value)
            }
        }

        fun fromMap(map: Map<String, Value>, combine: (Value, Value) -> Value): BranchNode {
            return map.entries.fold(BranchNode()) { acc, (key, value) -> acc.insert(key, value, combine) }
        }
    }
    abstract fun insert(path: String, value: Value, combine: (Value, Value) -> Value): ValueNode
    abstract fun toValue(): Value

    fun find(path: String): ValueNode? = path.applyAtPath(::findPath)

    protected abstract fun insertPath(path: List<String>, value: Value, combine: (Value, Value) -> Value): ValueNode
    protected abstract fun findPath(path: List<String>): ValueNode?

    // Splits a dotted path into segments; empty segments become "*".
    protected fun <T> String.applyAtPath(block: (path: List<String>) -> T): T = split(".").map {
        if (it.isEmpty()) "*" else it
    }.let(block)

    class LeafNode(val value: Value): ValueNode() {
        override fun insert(path: String, value: Value, combine: (Value, Value) -> Value): LeafNode = path.applyAtPath {
            insertPath(it, value, combine)
        }

        override fun insertPath(path: List<String>, value: Value, combine: (Value, Value) -> Value): LeafNode {
            // A leaf ends its path, so descending through it throws. For example, inserting "a.b"
            // when "a" already holds a leaf fails here.
            if (path.isNotEmpty()) throw IllegalStateException("Cannot insert into LeafData with non-empty path, got $path")
            return LeafNode(combine(this.value, value))
        }

        override fun findPath(path: List<String>): ValueNode? {
            return if (path.isEmpty()) this else null
        }

        override fun toValue(): Value {
            return value
        }
    }
    
    data class BranchNode(val children: Map<String, ValueNode> = emptyMap()): ValueNode() {
        override fun insert(path: String, value: Value, combine: (Value, Value) -> Value): BranchNode = path.applyAtPath {
            insertPath(it, value, combine)
        }

        override fun insertPath(
            path: List<String>,
            value: Value,
            combine: (Value, Value) -> Value
        ): BranchNode {
            if (path.isEmpty()) throw IllegalArgumentException("Cannot insert into NodeData with empty path")
            val key = path.first()
            val remainingPath = path.drop(1)

            // On the last segment, an existing child receives an empty path: a leaf merges through
            // combine, while a BranchNode rejects the empty path and throws. A missing child is
            // built with fromValue.
            val finalVal: ValueNode = if (remainingPath.isEmpty()) {
                children[key]?.let { existingValue ->
                    existingValue.insertPath(remainingPath, value, combine) ?: fromValue(value, combine)
                } ?: fromValue(value, combine)
            } else {
                (children[key] ?: BranchNode()).insertPath(remainingPath, value, combine)
            }

            // The map plus replaces the entry for key and leaves this node unchanged.
            return copy(children + mapOf(key to finalVal))
        }

        override fun findPath(path: List<String>): ValueNode? {
            if (path.isEmpty()) return this
            val key = path.first()
            val remainingPath = path.drop(1)
            // A missing key yields null, and so does a leaf reached before the path is used up.
            return children[key]?.findPath(remainingPath)
        }

        override fun toValue(): JSONObjectValue {
            return JSONObjectValue(children.mapValues { it.value.toValue() })
        }

        override fun toString(): String = "NodeData(data=$children)"
    }
}

/*
 * Pairs a value with a BitSet of its contexts and a prioritize flag that defaults to true.
 */
package io.ralraro.openapi.faker

import java.util.BitSet

internal data class ContextEntry<V>(
    val contextBits: BitSet,
    val value: V,
    val prioritize: Boolean = true,
) {
    override fun toString(): String = "Entry(contextBits=$contextBits, value=$value, prioritize=$prioritize)"
}

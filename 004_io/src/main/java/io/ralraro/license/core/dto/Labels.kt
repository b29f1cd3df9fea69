/*
 * Wraps a set of label strings, trimming each and dropping blanks.
 */
package io.ralraro.license.core.dto

data class Labels(private val rawValues: Set<String>) {
    val values: Set<String> = rawValues.map { it.trim() }.filter { it.isNotEmpty() }.toSet()
}

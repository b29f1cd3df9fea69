/*
 * Holds the key and display strings of a dictionary value that could not be stored. An array is
 * expanded into its elements' displayable values, and valueLabel picks the singular or plural word
 * to match.
 */
package io.ralraro.openapi.dictionary

import io.ralraro.core.value.JSONArrayValue
import io.ralraro.core.value.Value

class InvalidDictionaryValueException(val key: String, value: Value) : Exception() {
    private val values: List<String> =
        when {
            value !is JSONArrayValue -> listOf(value.displayableValue())
            value.list.size == 1 -> value.list.first().displayableValue().let(::listOf)
            else -> value.list.map { it.displayableValue() }
        }

    val joinedValues: String = values.joinToString(", ")

    val valueLabel: String = if (values.size > 1) "values" else "value"
}

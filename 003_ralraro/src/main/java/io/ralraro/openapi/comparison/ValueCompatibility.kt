/*
 * Compares maps and JSON-like values for compatibility, and splits several values into per-path
 * columns that are each graded with a MatchLevel. compareStringMaps wraps each string as a
 * StringValue and hands off to compareValueMaps, which calls compareValues for each key.
 * compareValues recurses through objects and arrays and settles leaves in resolveMatchType.
 * columnsFromValues walks every value's shared shape at once, names each leaf by a dotted path,
 * and grades it with columnMatchType.
 */
package io.ralraro.openapi.comparison

import io.ralraro.core.Resolver
import io.ralraro.core.pattern.ContractException
import io.ralraro.core.pattern.isPatternToken
import io.ralraro.core.value.JSONArrayValue
import io.ralraro.core.value.JSONObjectValue
import io.ralraro.core.value.StringValue
import io.ralraro.core.value.Value

fun compareStringMaps(expected: Map<String, String>, actual: Map<String, String>): Boolean =
    compareValueMaps(expected.toStringValues(), actual.toStringValues())

fun compareValueMaps(expected: Map<String, Value>, actual: Map<String, Value>): Boolean {
    // Maps with different keys do not match.
    if (expected.keys != actual.keys) return false
    return expected.keys.all { key ->
        val expectedValue = expected[key] ?: throw ContractException("Key $key not found in $expected")
        val actualValue = actual[key] ?: throw ContractException("Key $key not found in $actual")
        compareValues(expectedValue, actualValue)
    }
}

fun compareValues(expected: Value, actual: Value): Boolean {
    if (expected is JSONObjectValue) {
        // If expected is an object but actual is not, they fail to match at once.
        val actualObject = actual as? JSONObjectValue ?: return false
        // Objects with different keys do not match.
        if (expected.jsonObject.keys != actualObject.jsonObject.keys) return false
        return expected.jsonObject.keys.all { key ->
            compareValues(expected.jsonObject.getValue(key), actualObject.jsonObject.getValue(key))
        }
    }
    if (expected is JSONArrayValue) {
        val actualArray = actual as? JSONArrayValue ?: return false
        // Arrays match only when they have the same length and each element matches the one at the
        // same index.
        return expected.list.size == actualArray.list.size
                && expected.list.indices.all { i -> compareValues(expected.list[i], actualArray.list[i]) }
    }
    // Any expected value that is not an object or array ends here, including when actual is an
    // object or array.
    return resolveMatchType(expected, actual).second
}

/**
 * If exactly one side is a pattern token, that token becomes a pattern and is matched against the
 * other side. If both or neither are tokens, plain equality decides.
 */
private fun <T : Value> resolveMatchType(expectedValue: T, actualValue: T): Pair<MatchLevel, Boolean> =
    when (expectedValue.isPatternToken() to actualValue.isPatternToken()) {
        true to false -> MatchLevel.COMPATIBLE_TYPE to expectedValue.matchesPattern(actualValue)
        false to true -> MatchLevel.COMPATIBLE_TYPE to actualValue.matchesPattern(expectedValue)
        true to true -> MatchLevel.EQUAL_TYPE to (expectedValue == actualValue)
        else -> MatchLevel.EQUAL_VALUE to (expectedValue == actualValue)
    }

/**
 * A fresh Resolver builds the pattern from this value's string literal, and another fresh Resolver
 * is used for the match.
 */
private fun <T : Value> T.matchesPattern(other: T): Boolean =
    Resolver().getPattern(this.toStringLiteral()).matches(other, Resolver()).isSuccess()

private fun Map<String, String>.toStringValues(): Map<String, StringValue> =
    mapValues { StringValue(it.value) }

/**
 * Calling first() throws on an empty list, and the first map's keys set the columns. A key missing
 * from a later map becomes an empty string. For example, rows [{a="1"},{a="1"}] with column "q"
 * give "q.a" as EQUAL_VALUE.
 */
fun columnsFromMaps(values: List<Map<String, String>>, column: String): List<CompetingInfo> =
    values.first().keys.map { key ->
        val columnValues = values.map { StringValue(it[key].orEmpty()) }
        CompetingInfo("$column.$key", columnMatchType(columnValues), columnValues)
    }

/**
 * For example, ["1","2"] holds no tokens but two distinct values, so it falls through to
 * COMPATIBLE_TYPE.
 */
private fun columnMatchType(columnValues: List<Value>): MatchLevel = when {
    columnValues.all { it.isPatternToken() } && columnValues.distinct().size == 1 -> MatchLevel.EQUAL_TYPE
    columnValues.none { it.isPatternToken() } && columnValues.distinct().size == 1 -> MatchLevel.EQUAL_VALUE
    else -> MatchLevel.COMPATIBLE_TYPE
}

fun columnsFromValues(values: List<Value>, column: String): List<CompetingInfo> {
    val first = values.first()
    if (first is JSONObjectValue) {
        // A column whose values differ in kind or array length, or a key that not every object
        // has, yields no entries rather than a mismatch.
        if (values.any { it !is JSONObjectValue }) return emptyList()
        // Only keys that every object has are recursed into, each under the path "column.key".
        return first.jsonObject.keys.filter { key -> values.all { key in (it as JSONObjectValue).jsonObject } }.flatMap { key ->
            columnsFromValues(values.map { (it as JSONObjectValue).jsonObject.getValue(key) }, "$column.$key")
        }
    }
    if (first is JSONArrayValue) {
        if (values.any { it !is JSONArrayValue }) return emptyList()
        val sizes = values.map { (it as JSONArrayValue).list.size }.distinct()
        // Arrays of differing lengths yield no entries.
        if (sizes.size > 1) return emptyList()
        val size = first.list.size
        return (0 until size).flatMap { i ->
            columnsFromValues(values.map { (it as JSONArrayValue).list[i] }, "$column.[$i]")
        }
    }
    // A leaf column covers the values at one path, one from each input.
    return listOf(CompetingInfo(column, columnMatchType(values), values))
}

/*
 * Computes an overall MatchLevel for a list of CompetingInfo entries and, from it, the key/value
 * pairs and header messages used to describe overlapping examples. The level of the whole list
 * decides which column values and headers are produced. Keys under the request path prefix whose
 * values are "(name:type)" pattern tokens get their last segment rewritten before display.
 */
package io.ralraro.openapi.comparison

import io.ralraro.core.Resolver
import io.ralraro.core.value.StringValue
import io.ralraro.core.value.Value

fun List<CompetingInfo>.matchLevel(): MatchLevel {
    return this.map { it.matchType }.combine()
}

/**
 * Sources and values are parallel lists, so the index of the source picks its value. Entries that
 * are not type-based, or that lack the source, are dropped.
 */
fun List<CompetingInfo>.pairValuesFor(source: String): List<Pair<String, Value>> {
    return this.filter { it.matchType.typeBased }.mapNotNull { competingInfo ->
        val index = competingInfo.sources.indexOf(source)
        if (index == -1) null else competingInfo.key to competingInfo.values[index]
    }.map { it.qualifyKey() }
}

fun List<CompetingInfo>.resolveColumnValues(): List<Pair<String, Value>> {
    return this.filter { it.matchType.typeBased }.mapNotNull {
        // The level is computed over the whole list rather than this entry, so every column
        // follows one rule. EQUAL_VALUE produces no columns, and EQUAL_TYPE generates a fresh
        // sample from the entry's type pattern and turns it into display text.
        when (this.matchLevel()) {
            MatchLevel.EQUAL_VALUE -> null
            MatchLevel.EQUAL_TYPE -> (it.key to it.values.first())
                .qualifyKey()
                .toParenthesizedValue()
                .let { (key, value) -> key to StringValue(Resolver().getPattern(value.toStringLiteral()).generate(Resolver()).displayableValue()) }

            // Kotlin's first throws NoSuchElementException if no value has generality 0.
            MatchLevel.COMPATIBLE_TYPE -> it.key to it.values.first { it.generality() == 0 }
        }
    }.map { it.qualifyKey() }
}

fun List<CompetingInfo>.getHeaderMessages(): Pair<String, String> {
    return when (this.matchLevel()) {
        MatchLevel.EQUAL_VALUE -> {
            "Assuming an incoming request matching any of the following identical examples:" to ""
        }
        MatchLevel.EQUAL_TYPE -> {
            "Assuming an incoming request with:" to "Which matches the request defined in the following identical examples:"
        }
        MatchLevel.COMPATIBLE_TYPE -> {
            "Assuming an incoming request with:" to "Which matches the request defined in the following overlapping examples:"
        }
    }
}

// Replaces the last segment of the key with the type name taken from a "(type:...)" pattern token
private fun Pair<String, Value>.qualifyKey(): Pair<String, Value> {
    val (key, value) = this
    if (!value.isPatternEntry(key)) return this

    // For key "a.b.c" under the request path prefix and value "(id:number)", the text before ":"
    // is "(id". Dropping "(" gives "id", so the key becomes "a.b.id".
    val type = value.toStringLiteral().substringBefore(":").substringAfter("(")
    return key.split(".").dropLast(1).plus(type).joinToString(".") to value
}

// Keeps only the part of a "(name:type)" pattern token after the colon, wrapped in parentheses
private fun Pair<String, Value>.toParenthesizedValue(): Pair<String, Value> {
    val (key, value) = this
    if (!value.isPatternEntry(key)) return this

    // For "(id:number)" this yields "(number)", which resolveColumnValues passes to
    // Resolver.getPattern.
    val parenthesized = value.toStringLiteral().substringAfter(":").substringBefore(")")
    return key to StringValue("($parenthesized)")
}

private fun Value.isPatternEntry(key: String): Boolean {
    return this.toStringValue().isPatternToken() && this.toStringLiteral().contains(":") && key.startsWith(requestPathPrefix())
}

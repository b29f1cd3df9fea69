package io.ralraro.core

import io.ralraro.core.pattern.BooleanPattern
import io.ralraro.core.pattern.ContractException
import io.ralraro.core.pattern.DeferredPattern
import io.ralraro.core.pattern.NumberPattern
import io.ralraro.core.pattern.Pattern
import io.ralraro.core.pattern.StringPattern
import io.ralraro.core.pattern.UnexpectedKeyCheck
import io.ralraro.core.pattern.withoutPatternDelimiters
import io.ralraro.core.value.JSONArrayValue
import io.ralraro.core.value.Value

/**
 * Looks up patterns by token: the built-in types ("(string)", "(number)", ...) and the spec's own
 * schemas ("(Pet)"), so that a reference is followed only when it is needed.
 */
data class Resolver(
    val newPatterns: Map<String, Pattern> = emptyMap(),
    val onlyMandatoryKeys: Boolean = false,
    private val generatingPatterns: Set<String> = emptySet(),
    val unexpectedKeyCheck: UnexpectedKeyCheck? = null,
    val jsonObjectResolver: JSONObjectResolver = JSONObjectResolver(),
    val dictionary: Map<String, Value> = emptyMap(),
    private val dictionaryKey: String? = null,
) {
    fun getPattern(token: String): Pattern {
        // A path token may carry a name, as in "(id:number)"; the type follows the colon.
        val name = withoutPatternDelimiters(token).substringAfter(":").trim()
        return builtInPatterns[name] ?: newPatterns[name]
            ?: throw ContractException("Pattern $token is not known")
    }

    fun withOnlyMandatoryKeys(only: Boolean) = copy(onlyMandatoryKeys = only)

    /**
     * Marks a schema as being made, so that a schema that holds itself stops at optional keys; its
     * name starts the dictionary keys of its properties ("Product.name").
     */
    fun generating(token: String) = copy(generatingPatterns = generatingPatterns + token, dictionaryKey = withoutPatternDelimiters(token))

    /** The resolver for a property of the object being made: "Product" with "name" looks up "Product.name". */
    fun forDictionaryKey(key: String) = copy(dictionaryKey = dictionaryKey?.let { "$it.$key" })

    /** A value from the dictionary at this key that matches the pattern, any one of a list's; null when none. */
    fun dictionaryValue(pattern: Pattern): Value? = dictionary[dictionaryKey]
        ?.let { if (it is JSONArrayValue) it.list else listOf(it) }
        ?.filter { pattern.matches(it, this).isSuccess() }?.randomOrNull()

    /** Runs the block on a pattern; a schema that refers to itself is stopped by generating(). */
    fun <T> withCyclePrevention(pattern: Pattern, block: (Resolver) -> T): T = block(this)
    fun isGenerating(pattern: Pattern) = pattern is DeferredPattern && pattern.pattern in generatingPatterns

    companion object {
        val builtInPatterns: Map<String, Pattern> = mapOf(
            "string" to StringPattern(),
            "number" to NumberPattern(),
            "integer" to NumberPattern(isInteger = true),
            "boolean" to BooleanPattern,
            "uuid" to StringPattern(format = "uuid"),
            "date" to StringPattern(format = "date"),
            "datetime" to StringPattern(format = "date-time"),
            "email" to StringPattern(format = "email"),
        )
    }
}

/** How JSON objects are made: with keysCanBeNullable, optional keys are left out of a generated object. */
data class JSONObjectResolver(val keysCanBeNullable: Boolean = false)

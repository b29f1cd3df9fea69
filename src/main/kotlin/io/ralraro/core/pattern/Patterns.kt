/*
 * Defines the patterns used to match, generate and mend values. Each pattern checks a Value and
 * returns a Result whose failures carry breadcrumb paths, builds a new random Value, and mends a
 * value through fix. A type token such as "(string)" is accepted in place of a real value by
 * comparing type names in tokenMatch. Object and list patterns recurse into their children with
 * the same Resolver, while DeferredPattern looks up its schema by name only when used and marks it
 * as being generated, so schemas that refer to themselves stop.
 */
package io.ralraro.core.pattern

import io.ralraro.core.Resolver
import io.ralraro.core.Result
import io.ralraro.core.value.BooleanValue
import io.ralraro.core.value.JSONArrayValue
import io.ralraro.core.value.JSONObjectValue
import io.ralraro.core.value.NullValue
import io.ralraro.core.value.NumberValue
import io.ralraro.core.value.StringValue
import io.ralraro.core.value.Value
import java.time.LocalDate
import java.time.OffsetDateTime
import java.util.UUID
import kotlin.random.Random

/**
 * The shape a value must have, read from a schema of the spec. A pattern matches a value, makes a
 * new value, and mends a value by keeping what matches and making the rest anew.
 */
interface Pattern {
    val typeName: String
    fun matches(value: Value, resolver: Resolver): Result
    fun generate(resolver: Resolver): Value
    /**
     * The default repair is all or nothing: a value that fails is replaced whole by a generated
     * one instead of being patched.
     */
    fun fix(value: Value, resolver: Resolver): Value = if (matches(value, resolver).isSuccess()) value else generate(resolver)

    /** Reads a path, query or header text as a value of this pattern. */
    fun parse(text: String, resolver: Resolver): Value = StringValue(text)

    /** The value without the keys that this pattern holds optional. */
    fun eliminateOptionalKey(value: Value, resolver: Resolver): Value = value
}

/** Whether keys that a JSON object pattern does not name fail a match. */
interface UnexpectedKeyCheck

/**
 * When the resolver carries this check, JSONObjectPattern lets keys that it does not name pass.
 */
object IgnoreUnexpectedKeys : UnexpectedKeyCheck

/** A pattern that stands for a JSON object, with the schema's extensions ("x-id-field"). */
interface PossibleJsonObjectPatternContainer {
    val extensions: Map<String, Any>
    fun jsonObjectPattern(resolver: Resolver): JSONObjectPattern?
}

/** Follows a reference ("(Pet)") one step further until a pattern that is no reference. */
fun resolvedHop(pattern: Pattern, resolver: Resolver): Pattern =
    if (pattern is DeferredPattern) resolvedHop(pattern.resolvePattern(resolver), resolver) else pattern


/**
 * There must be at least one character between the parentheses, so "()" is not a token but "(x)"
 * is.
 */
fun isPatternToken(text: String): Boolean = text.length > 2 && text.startsWith("(") && text.endsWith(")")
fun Value.isPatternToken(): Boolean = this is StringValue && isPatternToken(string)
fun withoutPatternDelimiters(token: String): String = token.removeSurrounding("(", ")")
fun withoutOptionality(key: String): String = key.removeSuffix("?")

/**
 * String values are quoted so an empty or space-padded value stays visible, as in: Expected
 * number, actual was "abc".
 */
private fun mismatch(expected: String, value: Value) =
    Result.Failure("Expected $expected, actual was ${if (value is StringValue) "\"${value.string}\"" else value.toStringLiteral()}")

/** A token value such as "(string)" matches a pattern of the same type. */
private fun Pattern.tokenMatch(value: Value, resolver: Resolver): Result? {
    // A plain value returns null so the caller goes on with its own checks; a token always gets a
    // definite verdict here.
    if (!value.isPatternToken()) return null
    // An unknown token name makes getPattern throw, and runCatching turns that into a null type,
    // which then fails as a mismatch.
    val tokenType = runCatching { resolver.getPattern((value as StringValue).string).typeName }.getOrNull()
    // Tokens compare by type name only: "(uuid)" resolves to a string pattern and so matches any
    // string pattern whatever its format, and "(integer)" satisfies a number pattern, but
    // "(number)" does not satisfy an integer pattern.
    return if (tokenType == typeName || (tokenType == "integer" && typeName == "number")) Result.Success()
    else mismatch(typeName, value)
}

data class StringPattern(val minLength: Int? = null, val maxLength: Int? = null, val format: String? = null) : Pattern {
    override val typeName = "string"

    override fun matches(value: Value, resolver: Resolver): Result {
        tokenMatch(value, resolver)?.let { return it }
        if (value !is StringValue) return mismatch(format ?: typeName, value)
        val text = value.string
        if (minLength != null && text.length < minLength) return Result.Failure("Expected string with minLength $minLength, actual was \"$text\"")
        if (maxLength != null && text.length > maxLength) return Result.Failure("Expected string with maxLength $maxLength, actual was \"$text\"")
        // Formats are checked by parsing the text with UUID or java.time; an absent or unknown
        // format accepts any string within the length bounds.
        val validFormat = when (format) {
            "uuid" -> runCatching { UUID.fromString(text) }.isSuccess
            "date" -> runCatching { LocalDate.parse(text) }.isSuccess
            "date-time" -> runCatching { OffsetDateTime.parse(text) }.isSuccess
            "email" -> Regex("[^@\\s]+@[^@\\s]+").matches(text)
            else -> true
        }
        // A false result only comes from a named format, so format is non-null when this line
        // reaches it.
        return if (validFormat) Result.Success() else mismatch(format!!, value)
    }

    /**
     * Dates use the current day, and date-times drop nanoseconds. Plain text is 5 letters by
     * default, cut to maxLength when that is smaller and raised to minLength when that is larger:
     * maxLength 3 gives 3 letters, and minLength 8 gives 8.
     */
    override fun generate(resolver: Resolver): Value = StringValue(
        when (format) {
            "uuid" -> UUID.randomUUID().toString()
            "date" -> LocalDate.now().toString()
            "date-time" -> OffsetDateTime.now().withNano(0).toString()
            "email" -> "${randomText(6)}@example.com"
            else -> randomText(maxOf(minLength ?: 0, minOf(maxLength ?: 5, 5)))
        }
    )

    private fun randomText(length: Int) = (1..length).map { ('A'..'Z').random() }.joinToString("")
}

data class NumberPattern(val isInteger: Boolean = false, val minimum: Double? = null, val maximum: Double? = null) : Pattern {
    override val typeName = if (isInteger) "integer" else "number"

    override fun matches(value: Value, resolver: Resolver): Result {
        tokenMatch(value, resolver)?.let { return it }
        if (value !is NumberValue) return mismatch(typeName, value)
        val number = value.number.toDouble()
        // Integer checks use the remainder of the double, so 3.0 passes as an integer and 3.5
        // fails.
        if (isInteger && number % 1.0 != 0.0) return mismatch(typeName, value)
        // Both bounds are inclusive: with minimum 1, the value 1 passes and 0 fails.
        if (minimum != null && number < minimum) return Result.Failure("Expected a number >= ${minimum.toLong()}, actual was ${value.number}")
        if (maximum != null && number > maximum) return Result.Failure("Expected a number <= ${maximum.toLong()}, actual was ${value.number}")
        return Result.Success()
    }

    override fun generate(resolver: Resolver): Value {
        // The result is always a whole number. Without bounds it is drawn from 1 to 1000; with
        // only minimum 10 it is drawn from 10 to 1009; a maximum below the minimum collapses the
        // range to the minimum.
        val low = minimum?.toLong() ?: 1L
        val high = maxOf(low, maximum?.toLong() ?: (low + 999))
        return NumberValue(Random.nextLong(low, high + 1).let { if (it in Int.MIN_VALUE..Int.MAX_VALUE) it.toInt() else it })
    }

    /**
     * Parsing tries Int, then Long, then Double, so "12" becomes an Int and "1.5" a Double; a
     * token such as "(number)" or text that is not a number stays a string for matches to judge.
     */
    override fun parse(text: String, resolver: Resolver): Value =
        if (isPatternToken(text)) StringValue(text) else text.toIntOrNull()?.let { NumberValue(it) }
            ?: text.toLongOrNull()?.let { NumberValue(it) } ?: text.toDoubleOrNull()?.let { NumberValue(it) } ?: StringValue(text)
}

object BooleanPattern : Pattern {
    override val typeName = "boolean"
    override fun matches(value: Value, resolver: Resolver): Result =
        tokenMatch(value, resolver) ?: if (value is BooleanValue) Result.Success() else mismatch(typeName, value)
    override fun generate(resolver: Resolver): Value = BooleanValue(Random.nextBoolean())
    /**
     * Only an exact lower-case "true" or "false" becomes a boolean; "True" stays a string.
     */
    override fun parse(text: String, resolver: Resolver): Value = text.toBooleanStrictOrNull()?.let { BooleanValue(it) } ?: StringValue(text)
}

object NullPattern : Pattern {
    override val typeName = "null"
    override fun matches(value: Value, resolver: Resolver): Result = if (value == NullValue) Result.Success() else mismatch(typeName, value)
    override fun generate(resolver: Resolver): Value = NullValue
}

/** An operation without a body; the value of no body is the empty string. */
object NoBodyPattern : Pattern {
    override val typeName = "no body"
    override fun matches(value: Value, resolver: Resolver): Result =
        if (value == StringValue("")) Result.Success() else Result.Failure("Expected no body, but found ${value.toStringLiteral()}")
    override fun generate(resolver: Resolver): Value = StringValue("")
}

data class ExactValuePattern(val pattern: Value) : Pattern {
    override val typeName = "exact value"
    /**
     * A value matches on equal native values, or on equal literal text when both or neither are
     * strings, so the literal route never lets the string "5" match the number 5.
     */
    override fun matches(value: Value, resolver: Resolver): Result =
        if (value.toNative() == pattern.toNative() || value.toStringLiteral() == pattern.toStringLiteral() && value is StringValue == pattern is StringValue) Result.Success()
        else mismatch(pattern.toStringLiteral(), value)
    override fun generate(resolver: Resolver): Value = pattern
    /**
     * Text for a constant that is not a string is read by a plain NumberPattern; text for a string
     * constant stays a string.
     */
    override fun parse(text: String, resolver: Resolver): Value = if (pattern is StringValue) StringValue(text) else NumberPattern().parse(text, resolver)
}

/** oneOf, anyOf, enum and nullable schemas: the value must match one of the patterns. */
data class AnyPattern(val pattern: List<Pattern>, override val typeName: String = pattern.joinToString(" or ") { it.typeName }) : Pattern {
    override fun matches(value: Value, resolver: Resolver): Result {
        // Every alternative is matched, so a list of one pattern can return that pattern's own
        // detailed failure; with several, the failure names exact values by their literal and
        // other patterns by their type name.
        val results = pattern.map { it.matches(value, resolver) }
        return results.firstOrNull { it.isSuccess() } ?: if (pattern.size == 1) results.single()
        else Result.Failure("Expected one of ${pattern.joinToString(", ") { (it as? ExactValuePattern)?.pattern?.toStringLiteral() ?: it.typeName }}, actual was ${value.toStringLiteral()}")
    }

    // Generation takes the first alternative that is neither null nor no-body, so a nullable
    // string yields a string; only a list made up of just those two falls back to the first entry.
    override fun generate(resolver: Resolver): Value = (pattern.firstOrNull { it != NullPattern && it != NoBodyPattern } ?: pattern.first()).generate(resolver)

    override fun fix(value: Value, resolver: Resolver): Value =
        if (matches(value, resolver).isSuccess()) value else (pattern.firstOrNull { it != NullPattern && it != NoBodyPattern } ?: pattern.first()).fix(value, resolver)

    // Each alternative parses the text, and the first result accepted by any alternative is kept;
    // for integer or string, "42" becomes the number 42.
    override fun parse(text: String, resolver: Resolver): Value =
        pattern.map { it.parse(text, resolver) }.firstOrNull { v -> pattern.any { it.matches(v, resolver).isSuccess() } } ?: StringValue(text)
}

/** A reference to a schema of the spec, looked up when it is needed. */
data class DeferredPattern(val pattern: String) : Pattern {
    override val typeName get() = withoutPatternDelimiters(pattern)
    fun resolvePattern(resolver: Resolver) = resolver.getPattern(pattern)
    override fun matches(value: Value, resolver: Resolver) = resolvePattern(resolver).matches(value, resolver)
    /**
     * Generation and fix mark the reference as being generated and start the dictionary key at the
     * schema name, so optional keys or list items that point back to the same schema are left out
     * further down.
     */
    override fun generate(resolver: Resolver) = resolvePattern(resolver).generate(resolver.generating(pattern))
    override fun fix(value: Value, resolver: Resolver) = resolvePattern(resolver).fix(value, resolver.generating(pattern))
    override fun parse(text: String, resolver: Resolver) = resolvePattern(resolver).parse(text, resolver)
    override fun eliminateOptionalKey(value: Value, resolver: Resolver) = resolvePattern(resolver).eliminateOptionalKey(value, resolver)
}

/** Keys ending in "?" are optional. Unless additional properties are allowed, other keys fail. */
data class JSONObjectPattern(
    val pattern: Map<String, Pattern> = emptyMap(),
    val additionalProperties: Boolean = false,
    override val extensions: Map<String, Any> = emptyMap(),
) : Pattern, PossibleJsonObjectPatternContainer {
    override val typeName = "json object"

    override fun jsonObjectPattern(resolver: Resolver): JSONObjectPattern = this
    fun keysInNonOptionalFormat(): Set<String> = pattern.keys.map { withoutOptionality(it) }.toSet()
    fun patternForKey(key: String): Pattern? = pattern[key] ?: pattern["$key?"]

    /**
     * Only keys declared without "?" are kept, so optional keys and keys the pattern does not name
     * are both dropped; nested values are left as they are.
     */
    override fun eliminateOptionalKey(value: Value, resolver: Resolver): Value =
        if (value is JSONObjectValue) JSONObjectValue(value.jsonObject.filterKeys { key -> pattern.containsKey(key) }) else value

    /**
     * Every problem is collected instead of stopping at the first: missing required keys,
     * unexpected keys and mismatched children, each prefixed with its key.
     */
    override fun matches(value: Value, resolver: Resolver): Result {
        tokenMatch(value, resolver)?.let { return it }
        if (value !is JSONObjectValue) return mismatch(typeName, value)
        // A required key present with a null value does not count as missing; its child pattern
        // judges the value.
        val missing = pattern.keys.filterNot { it.endsWith("?") || it in value.jsonObject }
            .map { Result.Failure("Expected key named \"$it\" was missing").breadCrumb(it) }
        // Keys that the pattern does not name fail only when additional properties are not allowed
        // and the resolver does not carry IgnoreUnexpectedKeys.
        val unexpected = if (additionalProperties || resolver.unexpectedKeyCheck == IgnoreUnexpectedKeys) emptyList() else value.jsonObject.keys.filter { key -> key !in pattern && "$key?" !in pattern }
            .map { Result.Failure("Key named \"$it\" was unexpected").breadCrumb(it) }
        val mismatched = value.jsonObject.mapNotNull { (key, child) ->
            val childPattern = pattern[key] ?: pattern["$key?"] ?: return@mapNotNull null
            childPattern.matches(child, resolver).breadCrumb(key)
        }
        // A missing "id" is reported as >> id: Expected key named "id" was missing, joined line by
        // line with the other failures.
        return Result.all(missing + unexpected + mismatched)
    }

    /**
     * Required keys are always made. An optional key is made only when the resolver wants more
     * than the mandatory keys, keys are not nullable, and its pattern is not a reference already
     * being generated. Output keys lose their "?".
     */
    override fun generate(resolver: Resolver): JSONObjectValue = JSONObjectValue(
        pattern.filter { (key, child) -> !key.endsWith("?") || !resolver.onlyMandatoryKeys && !resolver.jsonObjectResolver.keysCanBeNullable && !resolver.isGenerating(child) }
            .entries.associate { (key, child) -> withoutOptionality(key) to generateFor(key, child, resolver) }
    )

    /** A value for a key: the dictionary's value for it when one matches, else a new one. */
    private fun generateFor(key: String, child: Pattern, resolver: Resolver): Value =
        resolver.forDictionaryKey(withoutOptionality(key)).let { keyResolver -> keyResolver.dictionaryValue(child) ?: child.generate(keyResolver) }

    /**
     * Matching children are kept, and the others are replaced by a matching dictionary value or
     * else mended. Unknown keys are dropped unless additional properties are allowed, and missing
     * required keys are then added.
     */
    override fun fix(value: Value, resolver: Resolver): Value {
        if (value !is JSONObjectValue) return generate(resolver)
        val kept = value.jsonObject.mapNotNull { (key, child) ->
            val childPattern = pattern[key] ?: pattern["$key?"] ?: return@mapNotNull if (additionalProperties) key to child else null
            val keyResolver = resolver.forDictionaryKey(key)
            // The match check uses the outer resolver, while the repair uses the per-key resolver
            // so dictionary lookups see the full key path.
            key to if (childPattern.matches(child, resolver).isSuccess()) child else keyResolver.dictionaryValue(childPattern) ?: childPattern.fix(child, keyResolver)
        }.toMap()
        // Missing required keys go through generateFor, so the dictionary is tried first; optional
        // keys that are absent stay absent.
        val added = pattern.filterKeys { !it.endsWith("?") && it !in kept }.mapValues { generateFor(it.key, it.value, resolver) }
        return JSONObjectValue(kept + added)
    }
}

data class ListPattern(val pattern: Pattern) : Pattern {
    override val typeName = "json array"

    override fun matches(value: Value, resolver: Resolver): Result {
        tokenMatch(value, resolver)?.let { return it }
        if (value !is JSONArrayValue) return mismatch(typeName, value)
        // Each item failure gets an index crumb, so it is reported as ">> items[2]: ..." once
        // reportString folds ".[" into "[".
        return Result.all(value.list.mapIndexed { index, item -> pattern.matches(item, resolver).breadCrumb("[$index]") })
    }

    /**
     * A single-item list is generated, or an empty one when the item is a reference already being
     * generated, which ends a schema that refers to itself.
     */
    override fun generate(resolver: Resolver): Value =
        JSONArrayValue(if (resolver.isGenerating(pattern)) emptyList() else listOf(pattern.generate(resolver)))

    /**
     * Each item is mended on its own; a value that is not an array is replaced by a generated
     * list.
     */
    override fun fix(value: Value, resolver: Resolver): Value =
        if (value is JSONArrayValue) JSONArrayValue(value.list.map { pattern.fix(it, resolver) }) else generate(resolver)

    /**
     * Comma-separated text such as a query value "1,2,3" is split, and each trimmed part is parsed
     * with the item pattern.
     */
    override fun parse(text: String, resolver: Resolver): Value =
        JSONArrayValue(text.split(",").map { pattern.parse(it.trim(), resolver) })
}

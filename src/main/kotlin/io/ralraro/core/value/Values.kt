package io.ralraro.core.value

import io.ralraro.core.pattern.BooleanPattern
import io.ralraro.core.pattern.JSONObjectPattern
import io.ralraro.core.pattern.ListPattern
import io.ralraro.core.pattern.NullPattern
import io.ralraro.core.pattern.NumberPattern
import io.ralraro.core.pattern.Pattern
import io.ralraro.core.pattern.StringPattern
import io.ralraro.core.pattern.isPatternToken

/**
 * A value read from an example or generated from a pattern. A string value may hold a pattern
 * token such as "(string)", which stands for any value of that type.
 */
sealed interface Value {
    fun toStringLiteral(): String
    fun toStringValue(): StringValue = StringValue(toStringLiteral())
    fun displayableValue(): String = toStringLiteral()

    /** Counts the pattern tokens in the value: 0 for a concrete value. */
    fun generality(): Int = 0

    /** The plain Kotlin form (String, Number, Boolean, null, Map, List) for JSON writing. */
    fun toNative(): Any?

    /** A pattern of this value's own type, to read texts as values of the same type. */
    fun deepPattern(): Pattern = when (this) {
        is NumberValue -> NumberPattern(isInteger = number !is Double && number !is Float)
        is BooleanValue -> BooleanPattern
        is NullValue -> NullPattern
        is JSONObjectValue -> JSONObjectPattern(jsonObject.mapValues { it.value.deepPattern() })
        is JSONArrayValue -> ListPattern(list.firstOrNull()?.deepPattern() ?: StringPattern())
        else -> StringPattern()
    }
}

data class StringValue(val string: String = "") : Value {
    override fun toStringLiteral() = string
    override fun generality() = if (isPatternToken(string)) 1 else 0
    override fun toNative() = string
    override fun toString() = string
    fun isPatternToken(): Boolean = isPatternToken(string)
}

data class NumberValue(val number: Number) : Value {
    override fun toStringLiteral() = number.toString()
    override fun toString() = toStringLiteral()
    override fun toNative() = number
}

data class BooleanValue(val booleanValue: Boolean) : Value {
    override fun toStringLiteral() = booleanValue.toString()
    override fun toNative() = booleanValue
}

data object NullValue : Value {
    override fun toStringLiteral() = "null"
    override fun toNative() = null
}

data class JSONObjectValue(val jsonObject: Map<String, Value> = emptyMap()) : Value {
    /** The value at a dotted path such as "id" or "owner.id", or null. */
    fun findFirstChildByPath(path: String): Value? =
        path.split(".").fold(this as Value?) { value, key -> (value as? JSONObjectValue)?.jsonObject?.get(key) }

    /** Only the given keys; with no keys given, the object as it is. */
    fun removeKeysNotPresentIn(keys: Set<String>): JSONObjectValue =
        if (keys.isEmpty()) this else JSONObjectValue(jsonObject.filterKeys { it in keys })

    override fun toStringLiteral(): String = toNative().toString()
    override fun generality() = jsonObject.values.sumOf { it.generality() }
    override fun toNative(): Map<String, Any?> = jsonObject.mapValues { it.value.toNative() }
}

data class JSONArrayValue(val list: List<Value> = emptyList()) : Value {
    override fun toStringLiteral(): String = toNative().toString()
    override fun generality() = list.sumOf { it.generality() }
    override fun toNative(): List<Any?> = list.map { it.toNative() }
}

/** Turns parsed JSON or YAML (maps, lists, scalars) into values. */
fun toValue(native: Any?): Value = when (native) {
    null -> NullValue
    is Value -> native
    is String -> StringValue(native)
    is Number -> NumberValue(native)
    is Boolean -> BooleanValue(native)
    is Map<*, *> -> JSONObjectValue(native.entries.associate { it.key.toString() to toValue(it.value) })
    is Iterable<*> -> JSONArrayValue(native.map { toValue(it) })
    else -> StringValue(native.toString())
}

val EmptyString = StringValue("")

/** Both objects: the keys of both, this one's values replaced by the other's; otherwise the other value. */
fun Value.mergeWith(other: Value): Value =
    if (this is JSONObjectValue && other is JSONObjectValue) JSONObjectValue(jsonObject + other.jsonObject) else other

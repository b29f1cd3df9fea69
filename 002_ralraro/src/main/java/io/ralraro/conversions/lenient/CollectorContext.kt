package io.ralraro.conversions.lenient

/**
 * Minus one lies below every zero-based array index, so it never equals a real position.
 */
const val DEFAULT_ARRAY_INDEX = -1

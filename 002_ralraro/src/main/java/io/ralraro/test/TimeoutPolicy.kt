/*
 * Converts a whole number of seconds into milliseconds.
 */
package io.ralraro.test

/**
 * The Long literal makes the product Long, so large Int inputs don't overflow: 3 gives 3000.
 */
internal fun secondsToMillis(seconds: Int): Long = seconds * 1_000L

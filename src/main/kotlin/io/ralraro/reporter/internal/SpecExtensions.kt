/*
 * Lists the specification file extensions, without their leading dots.
 */
package io.ralraro.reporter.internal

object SpecExtensions {
    fun extensions(): List<String> = listOf("yaml", "yml", "json")
}

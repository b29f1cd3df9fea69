/*
 * Writes each log message as one line on standard output.
 */
package io.ralraro.reporter.internal.util

object Logger {
    fun log(message: String) = println(message)
}

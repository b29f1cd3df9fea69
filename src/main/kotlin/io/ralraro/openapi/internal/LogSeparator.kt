/*
 * Returns the platform line separator: "\n" on Unix, "\r\n" on Windows.
 */
package io.ralraro.openapi.internal

object LogSeparator {
    fun separator(): String = System.lineSeparator()
}

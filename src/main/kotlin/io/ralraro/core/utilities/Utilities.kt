/*
 * Process helpers: an environment variable wins over the system property, and a cause chain
 * becomes one colon-joined line without repeats. exitWithMessage logs its message before exiting
 * with 1.
 */
package io.ralraro.core.utilities

object Utilities {
    fun readEnvVarOrProperty(envVarName: String, propertyName: String): String? =
        System.getenv(envVarName) ?: System.getProperty(propertyName)
}

fun exceptionCauseMessage(e: Throwable): String =
    generateSequence(e) { it.cause }.mapNotNull { it.message ?: it.javaClass.simpleName }.distinct().joinToString(": ")

fun exitWithMessage(message: String): Nothing {
    io.ralraro.core.log.logger.log(message)
    SystemExit.exitWith(1)
}

package io.ralraro.core.utilities

object Utilities {
    fun readEnvVarOrProperty(envVarName: String, propertyName: String): String? =
        System.getenv(envVarName) ?: System.getProperty(propertyName)
}

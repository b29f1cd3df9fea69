/*
 * Holds the names of the flags that enable the faker and locate its aliases file.
 */
package io.ralraro.openapi.faker

object FakerConfig {
    internal const val ENABLE_FLAG = "RALRARO_ENABLE_FAKER"
    internal const val ALIASES_FLAG = "RALRARO_FAKER_ALIASES"
}

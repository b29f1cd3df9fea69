package io.ralraro.core

/**
 * testConfigs and stubConfigs hold one settings map per spec path and spec type (e.g. "asyncapi").
 */
data class RalraroConfig(
    val stubIncludeMandatoryAndRequestedKeysInResponse: Boolean = true,
    val virtualServiceNonPatchableKeys: Set<String> = emptySet(),
    val testConfigs: Map<String, Map<String, Map<String, Any>>> = emptyMap(),
    val stubConfigs: Map<String, Map<String, Map<String, Any>>> = emptyMap(),
) {
    fun testConfigFor(specPath: String, specType: String): Map<String, Any> =
        testConfigs[specPath]?.get(specType).orEmpty()

    fun stubConfigFor(specPath: String, specType: String): Map<String, Any> =
        stubConfigs[specPath]?.get(specType).orEmpty()
}

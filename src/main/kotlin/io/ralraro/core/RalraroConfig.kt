package io.ralraro.core

import com.fasterxml.jackson.databind.DeserializationFeature
import com.fasterxml.jackson.dataformat.yaml.YAMLMapper
import com.fasterxml.jackson.module.kotlin.registerKotlinModule
import io.ralraro.core.utilities.Utilities
import java.io.File

/**
 * testConfigs and stubConfigs hold one settings map per spec path and spec type (e.g. "asyncapi").
 */
data class RalraroConfig(
    val stubIncludeMandatoryAndRequestedKeysInResponse: Boolean = true,
    val virtualServiceNonPatchableKeys: Set<String> = emptySet(),
    val testConfigs: Map<String, Map<String, Map<String, Any>>> = emptyMap(),
    val stubConfigs: Map<String, Map<String, Map<String, Any>>> = emptyMap(),
    val ignoreInlineExamples: Boolean = false,
) {
    fun testConfigFor(specPath: String, specType: String): Map<String, Any> =
        testConfigs[specPath]?.get(specType).orEmpty()

    fun stubConfigFor(specPath: String, specType: String): Map<String, Any> =
        stubConfigs[specPath]?.get(specType).orEmpty()
}

const val CONFIG_FILE_NAME = "ralraro.yaml"

/**
 * Reads ralraro.yaml (YAML or JSON) from the working folder, or the defaults without one; the
 * IGNORE_INLINE_EXAMPLES setting (environment or system property) also turns ignoreInlineExamples on.
 */
fun loadRalraroConfig(configFile: File = File(CONFIG_FILE_NAME)): RalraroConfig {
    val config = if (configFile.exists()) {
        YAMLMapper().registerKotlinModule().disable(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES).readValue(configFile, RalraroConfig::class.java)
    } else RalraroConfig()
    val ignoreFlag = Utilities.readEnvVarOrProperty("IGNORE_INLINE_EXAMPLES", "IGNORE_INLINE_EXAMPLES").toBoolean()
    return if (ignoreFlag) config.copy(ignoreInlineExamples = true) else config
}

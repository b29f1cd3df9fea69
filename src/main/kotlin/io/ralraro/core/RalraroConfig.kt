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
    val sources: List<Source> = emptyList(),
) {
    fun attributeSelectionQueryParamKey(): String = ATTRIBUTE_SELECTION_QUERY_PARAM_KEY

    fun testConfigFor(specPath: String, specType: String): Map<String, Any> =
        testConfigs[specPath]?.get(specType).orEmpty()

    fun stubConfigFor(specPath: String, specType: String): Map<String, Any> =
        stubConfigs[specPath]?.get(specType).orEmpty()
}

/** Specs listed in the config file; stubContracts are served by the virtual service. */
data class Source(val stubContracts: List<String> = emptyList())

const val CONFIG_FILE_NAME = "ralraro.yaml"
const val ATTRIBUTE_SELECTION_QUERY_PARAM_KEY = "fields"

class Configuration {
    companion object {
        var configFilePath: String = CONFIG_FILE_NAME
    }
}

/**
 * Reads ralraro.yaml (YAML or JSON) from the working folder, or the defaults without one; the
 * IGNORE_INLINE_EXAMPLES setting (environment or system property) also turns ignoreInlineExamples on.
 */
fun loadRalraroConfig(configFilePath: String = CONFIG_FILE_NAME): RalraroConfig {
    val configFile = File(configFilePath)
    val config = if (configFile.exists()) {
        YAMLMapper().registerKotlinModule().disable(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES).readValue(configFile, RalraroConfig::class.java)
    } else RalraroConfig()
    val ignoreFlag = Utilities.readEnvVarOrProperty("IGNORE_INLINE_EXAMPLES", "IGNORE_INLINE_EXAMPLES").toBoolean()
    return if (ignoreFlag) config.copy(ignoreInlineExamples = true) else config
}

/** The file extensions of contract files. */
val CONTRACT_EXTENSIONS = listOf("yaml", "yml", "json")

/*
 * Shares one Jackson mapper for YAML that skips input properties no target class declares.
 */
package io.ralraro.reporter.internal.config

import com.fasterxml.jackson.databind.DeserializationFeature
import com.fasterxml.jackson.databind.ObjectMapper
import com.fasterxml.jackson.dataformat.yaml.YAMLFactory

object YamlMapper {
    val mapper: ObjectMapper = ObjectMapper(YAMLFactory())
        .disable(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES)
}

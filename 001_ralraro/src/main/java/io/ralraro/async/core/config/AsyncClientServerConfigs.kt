/*
 * Target Jackson fills from a mode's asyncapi config map: a server list, which is empty when
 * absent, and optional schema registry settings.
 */
package io.ralraro.async.core.config

import com.fasterxml.jackson.annotation.JsonIgnoreProperties
import com.fasterxml.jackson.annotation.JsonProperty

@JsonIgnoreProperties(ignoreUnknown = true)
data class AsyncClientServerConfigs(
    @JsonProperty("servers") val servers: List<AsyncClientServerConfig> = emptyList(),
    @JsonProperty("schemaRegistry") val schemaRegistryProps: SchemaRegistryProps? = null,
)

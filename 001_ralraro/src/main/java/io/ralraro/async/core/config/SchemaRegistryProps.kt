/*
 * Schema registry settings read from the schemaRegistry key. kind is required, while url, username
 * and password default to null.
 */
package io.ralraro.async.core.config

import com.fasterxml.jackson.annotation.JsonProperty
import io.ralraro.async.core.constants.SchemaRegistryKind

data class SchemaRegistryProps(
    @JsonProperty("kind") val kind: SchemaRegistryKind,
    @JsonProperty("url") val url: String? = null,
    @JsonProperty("username") val username: String? = null,
    @JsonProperty("password") val password: String? = null
)

/*
 * Describes one specification under test, with its JSON names fixed by Jackson annotations.
 */
package io.ralraro.reporter.ctrf.model

import com.fasterxml.jackson.annotation.JsonInclude
import com.fasterxml.jackson.annotation.JsonProperty

/**
 * NON_NULL leaves the four optional source fields out of the JSON when they are null, while the
 * four required strings always appear.
 */
@JsonInclude(JsonInclude.Include.NON_NULL)
data class CtrfSpecConfig(
    @JsonProperty("serviceType") val serviceType: String,
    @JsonProperty("specType") val specType: String,
    @JsonProperty("protocol") val protocol: String,
    @JsonProperty("specification") val specification: String,
    @JsonProperty("sourceProvider") val sourceProvider: String? = null,
    @JsonProperty("repository") val repository: String? = null,
    @JsonProperty("branch") val branch: String? = null,
    @JsonProperty("serverUrl") val serverUrl: String? = null
)

/*
 * Holds the extra per-test fields of a CTRF test, serialized by Jackson under the property names
 * given.
 */
package io.ralraro.reporter.ctrf.model

import com.fasterxml.jackson.annotation.JsonInclude
import com.fasterxml.jackson.annotation.JsonProperty

/**
 * NON_NULL leaves out only null fields, so the default empty lists are still written as [] unless
 * a caller passes null.
 */
@JsonInclude(JsonInclude.Include.NON_NULL)
data class CtrfTestMetadata(
    @JsonProperty("valid") val valid: Boolean = true,
    @JsonProperty("wip") val wip: Boolean = false,
    @JsonProperty("match") val match: Boolean = true,
    @JsonProperty("input") val input: String,
    @JsonProperty("inputTime") val inputTime: Long,
    @JsonProperty("outputs") val outputs: List<CtrfTestOutput>? = emptyList(),
    @JsonProperty("reasons") val reasons: List<CtrfRuleSnapshot>? = emptyList(),
    @JsonProperty("qualifiers") val qualifiers: List<CtrfTestQualifiers>? = emptyList(),
)

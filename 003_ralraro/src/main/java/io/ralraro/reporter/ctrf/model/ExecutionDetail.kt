/*
 * Holds one specification's metadata together with its CtrfOperation list as a single JSON object,
 * and builds it from a CtrfSpecConfig.
 */
package io.ralraro.reporter.ctrf.model

import com.fasterxml.jackson.annotation.JsonInclude
import com.fasterxml.jackson.annotation.JsonProperty
import io.ralraro.reporter.internal.dto.ctrf.CtrfOperation

/**
 * Execution detail in CTRF report.
 * Represents a specification with its operations.
 */

@JsonInclude(JsonInclude.Include.NON_NULL)
data class ExecutionDetail(
    @JsonProperty("serviceType") val serviceType: String,
    @JsonProperty("specType") val specType: String,
    @JsonProperty("specification") val specification: String,
    // filled from CtrfSpecConfig.sourceProvider
    @JsonProperty("type") val type: String? = null,
    @JsonProperty("repository") val repository: String? = null,
    @JsonProperty("branch") val branch: String? = null,
    @JsonProperty("serverUrl") val serverUrl: String? = null,
    @JsonProperty("operations") val operations: List<CtrfOperation>
) {
    companion object {
        /**
         * Copies the config field by field; protocol has no counterpart here and is dropped, and
         * sourceProvider is written under the JSON name type.
         */
        fun from(
            ctrfSpecConfig: CtrfSpecConfig,
            operations: List<CtrfOperation>
        ): ExecutionDetail {
            // The operations list is kept as the same reference, so later changes to a mutable
            // list passed in show up in this detail.
            return ExecutionDetail(
                serviceType = ctrfSpecConfig.serviceType,
                specType = ctrfSpecConfig.specType,
                specification = ctrfSpecConfig.specification,
                type = ctrfSpecConfig.sourceProvider,
                repository = ctrfSpecConfig.repository,
                branch = ctrfSpecConfig.branch,
                serverUrl = ctrfSpecConfig.serverUrl,
                operations = operations
            )
        }
    }
}

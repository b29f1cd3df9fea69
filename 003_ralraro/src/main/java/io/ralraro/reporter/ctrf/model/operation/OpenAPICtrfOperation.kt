/*
 * Maps an OpenAPI operation one-to-one into a CTRF operation record keyed by path, method, content
 * type and response code, attaching a coverage status and test IDs; Jackson writes it under the
 * JsonProperty names and skips a null coverageStatus.
 */
package io.ralraro.reporter.ctrf.model.operation

import com.fasterxml.jackson.annotation.JsonInclude
import com.fasterxml.jackson.annotation.JsonProperty
import io.ralraro.reporter.internal.dto.coverage.CoverageStatus
import io.ralraro.reporter.internal.dto.ctrf.CtrfOperation
import io.ralraro.reporter.model.OpenAPIOperation
import java.util.UUID

@JsonInclude(JsonInclude.Include.NON_NULL)
internal data class OpenAPICtrfOperation(
    @JsonProperty("path")
    val path: String,
    @JsonProperty("method")
    val method: String,
    @JsonProperty("contentType")
    val contentType: String,
    @JsonProperty("responseCode")
    val responseCode: Int,
    @JsonProperty("coverageStatus")
    override val coverageStatus: CoverageStatus? = null,
    @JsonProperty("testIds")
    override val testIds: Set<UUID> = emptySet(),
) : CtrfOperation {
    companion object {
        /**
         * Unlike the AsyncAPI variant, this returns a single record, not a list, because an
         * OpenAPI operation has no reply to report separately.
         */
        fun from(operation: OpenAPIOperation, testIds: Set<UUID>,  coverageStatus: CoverageStatus): CtrfOperation {
            return OpenAPICtrfOperation(operation.path, operation.method, operation.contentType, operation.responseCode, coverageStatus, testIds)
        }
    }
}

/*
 * Turns an AsyncAPI operation into CTRF operation records that pair its action, channel and
 * operation name with a coverage status and the IDs of the tests that covered it, serialized by
 * Jackson under the JsonProperty names.
 */
package io.ralraro.reporter.ctrf.model.operation

import com.fasterxml.jackson.annotation.JsonInclude
import com.fasterxml.jackson.annotation.JsonProperty
import io.ralraro.reporter.internal.dto.coverage.CoverageStatus
import io.ralraro.reporter.internal.dto.ctrf.CtrfOperation
import io.ralraro.reporter.model.AsyncAPIOperation
import java.util.UUID

/**
 * NON_NULL drops a null coverageStatus from the JSON, but an empty testIds set is still written.
 */
@JsonInclude(JsonInclude.Include.NON_NULL)
internal data class AsyncAPICtrfOperation(
    @JsonProperty("action")
    val action: String,
    @JsonProperty("channel")
    val channel: String,
    @JsonProperty("operation")
    val operation: String,
    @JsonProperty("coverageStatus")
    override val coverageStatus: CoverageStatus? = null,
    @JsonProperty("testIds")
    override val testIds: Set<UUID> = emptySet(),
) : CtrfOperation {
    companion object {
        /**
         * Returns one or two entries, and every entry shares the same coverage status and test
         * IDs.
         */
        fun from(operation: AsyncAPIOperation, testIds: Set<UUID>, coverageStatus: CoverageStatus): List<CtrfOperation> {
            val operations: MutableList<CtrfOperation> = mutableListOf()
            operations += AsyncAPICtrfOperation(operation.action, operation.channel, operation.operation, coverageStatus, testIds)
            // A reply is reported as its own operation when both its channel and action are known
            if (operation.replyChannel != null && operation.replyAction != null) {
                // The reply entry keeps the request's operation name, so it differs from the first
                // entry only in action and channel.
                operations += AsyncAPICtrfOperation(operation.replyAction, operation.replyChannel, operation.operation, coverageStatus, testIds)
            }
            return operations
        }
    }
}

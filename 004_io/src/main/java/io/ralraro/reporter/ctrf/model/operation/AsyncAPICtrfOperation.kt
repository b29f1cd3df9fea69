/*
 * Models one AsyncAPI operation's entry in a CTRF report, serialized by Jackson, and offers two
 * factories to build it. Both copy action, channel and operation from an AsyncAPIOperation and
 * gather the ids of the given tests into a set. One also copies coverage status, metrics, reasons
 * and qualifiers from a coverage report operation; the other takes only a coverage status.
 */
package io.ralraro.reporter.ctrf.model.operation

import com.fasterxml.jackson.annotation.JsonInclude
import com.fasterxml.jackson.annotation.JsonProperty
import io.ralraro.reporter.ctrf.model.CoverageReportOperation
import io.ralraro.reporter.ctrf.model.CtrfOperationMetrics
import io.ralraro.reporter.ctrf.model.CtrfOperationQualifiers
import io.ralraro.reporter.ctrf.model.CtrfRuleSnapshot
import io.ralraro.reporter.ctrf.model.CtrfTestResultRecord
import io.ralraro.reporter.internal.ctrfbuilder.CtrfReportBuilder.CtrfTestWithTestResultRecord as CtrfTestWithRecord
import io.ralraro.reporter.internal.dto.coverage.CoverageStatus
import io.ralraro.reporter.internal.dto.coverage.OmittedStatus
import io.ralraro.reporter.internal.dto.ctrf.CtrfOperation
import io.ralraro.reporter.internal.dto.operation.APIOperation
import io.ralraro.reporter.model.AsyncAPIOperation
import java.util.UUID

/**
 * NON_NULL drops any field left null from the JSON, such as metrics, reasons, qualifiers or
 * omittedStatus. testIds defaults to an empty set rather than null, so it is always written, even
 * as an empty array.
 */
@JsonInclude(JsonInclude.Include.NON_NULL)
data class AsyncAPICtrfOperation(
    @param:JsonProperty("action") val action: String,
    @param:JsonProperty("channel") val channel: String,
    @param:JsonProperty("operation") val operation: String,
    @param:JsonProperty("coverageStatus") override val coverageStatus: CoverageStatus? = null,
    @param:JsonProperty("omittedStatus") override val omittedStatus: OmittedStatus? = null,
    @param:JsonProperty("testIds") override val testIds: Set<UUID> = emptySet(),
    @param:JsonProperty("metrics") val metrics: CtrfOperationMetrics? = null,
    @param:JsonProperty("reasons") val reasons: List<CtrfRuleSnapshot>? = null,
    @param:JsonProperty("qualifiers") val qualifiers: List<CtrfOperationQualifiers>? = null,
) : CtrfOperation {
    companion object {
        /**
         * omittedStatus is never set here, so it stays null and is left out. toSet collapses
         * repeated ids: tests with ids A, A and B give {A, B}. The result is typed as the
         * CtrfOperation interface.
         */
        fun from(
            operation: AsyncAPIOperation,
            coverageReportOperation: CoverageReportOperation<out APIOperation, out CtrfTestResultRecord>,
            tests: List<CtrfTestWithRecord>,
        ): CtrfOperation {
            return AsyncAPICtrfOperation(
                action = operation.action,
                channel = operation.channel,
                operation = operation.operation,
                coverageStatus = coverageReportOperation.coverageStatus,
                metrics = coverageReportOperation.metrics,
                reasons = coverageReportOperation.reasons,
                qualifiers = coverageReportOperation.qualifiers,
                testIds = tests.map { it.test.id }.toSet(),
            )
        }

        /**
         * Only coverageStatus and testIds are filled in; metrics, reasons, qualifiers and
         * omittedStatus stay null and are left out of the JSON. The concrete AsyncAPICtrfOperation
         * type is returned.
         */
        fun from(
            operation: AsyncAPIOperation,
            tests: List<CtrfTestWithRecord>,
            coverageStatus: CoverageStatus,
        ): AsyncAPICtrfOperation {
            return AsyncAPICtrfOperation(
                action = operation.action,
                channel = operation.channel,
                operation = operation.operation,
                coverageStatus = coverageStatus,
                testIds = tests.map { it.test.id }.toSet(),
            )
        }
    }
}

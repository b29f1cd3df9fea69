/*
 * Builds the gRPC flavour of a CTRF report operation, which Jackson writes out as JSON. It
 * identifies the operation by package, service and rpc. The first factory copies reasons, metrics,
 * qualifiers and coverage status from a coverage report entry. The second takes the coverage
 * status directly and leaves those fields unset. Neither factory sets an omitted status.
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
import io.ralraro.reporter.model.GrpcAPIOperation
import io.ralraro.reporter.model.TestResult
import java.util.UUID

/**
 * With NON_NULL, any null metrics, reasons, qualifiers, coverageStatus or omittedStatus is left
 * out of the JSON, while testIds is always written because it defaults to an empty set.
 */
@JsonInclude(JsonInclude.Include.NON_NULL)
data class GrpcCtrfOperation(
    @JsonProperty("packageName") val packageName: String,
    @JsonProperty("service") val service: String,
    @JsonProperty("rpc") val rpc: String,
    @JsonProperty("coverageStatus") override val coverageStatus: CoverageStatus? = null,
    @JsonProperty("omittedStatus") override val omittedStatus: OmittedStatus? = null,
    @JsonProperty("testIds") override val testIds: Set<UUID> = emptySet(),
    @JsonProperty("metrics") val metrics: CtrfOperationMetrics? = null,
    @JsonProperty("reasons") val reasons: List<CtrfRuleSnapshot>? = null,
    @JsonProperty("qualifiers") val qualifiers: List<CtrfOperationQualifiers>? = null
): CtrfOperation {
    companion object {
        /**
         * Test ids are collected through toSet, so duplicate ids collapse into a single entry and
         * first-seen order is kept; for example, tests with ids A, B, A give {A, B}.
         */
        fun from(
            operation: GrpcAPIOperation,
            coverageReportOperation: CoverageReportOperation<out APIOperation, out CtrfTestResultRecord>,
            tests: List<CtrfTestWithRecord>
        ): CtrfOperation {
            return GrpcCtrfOperation(
                packageName = operation.packageName,
                service = operation.service,
                rpc = operation.rpc,
                reasons = coverageReportOperation.reasons,
                metrics = coverageReportOperation.metrics,
                testIds = tests.map { it.test.id }.toSet(),
                qualifiers = coverageReportOperation.qualifiers,
                coverageStatus = coverageReportOperation.coverageStatus,
                omittedStatus = null
            )
        }

        /**
         * Without a coverage report entry, the output carries only the identity fields, the given
         * status and testIds. An empty tests list also yields empty testIds, since any() is false
         * and the map produces nothing.
         */
        fun from(operation: GrpcAPIOperation, tests: List<CtrfTestWithRecord>, coverageStatus: CoverageStatus): CtrfOperation {
            return GrpcCtrfOperation(
                packageName = operation.packageName,
                service = operation.service,
                rpc = operation.rpc,
                coverageStatus = coverageStatus,
                omittedStatus = null,
                // If any test did not cover the operation, no test ids are recorded
                testIds = if (tests.any { it.testResultRecord.result == TestResult.NotCovered }) emptySet() else tests.map { it.test.id }.toSet(),
                metrics = null,
                reasons = null,
                qualifiers = null
            )
        }
    }
}

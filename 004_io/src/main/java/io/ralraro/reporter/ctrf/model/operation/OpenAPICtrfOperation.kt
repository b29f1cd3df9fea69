/*
 * Builds a JSON-serialisable record of one OpenAPI operation for the CTRF report, joining the
 * operation's identity (path, method, content types, response code) with coverage data and the ids
 * of the tests that exercised it. Two factory functions in the companion object do the assembly.
 * One copies the coverage fields from a coverage-report entry, and the other takes only a coverage
 * status.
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
import io.ralraro.reporter.model.OpenAPIOperation
import java.util.UUID

/**
 * Under NON_NULL, fields left at their null defaults are dropped from the JSON; testIds defaults
 * to an empty set rather than null, so it is still written.
 */
@JsonInclude(JsonInclude.Include.NON_NULL)
internal data class OpenAPICtrfOperation(
    @JsonProperty("path") val path: String,
    @JsonProperty("method") val method: String,
    @JsonProperty("contentType") val contentType: String? = null,
    @JsonProperty("responseCode") val responseCode: Int,
    @JsonProperty("coverageStatus") override val coverageStatus: CoverageStatus? = null,
    @JsonProperty("eligibleForCoverage") val eligibleForCoverage: Boolean? = null,
    @JsonProperty("omittedStatus") override val omittedStatus: OmittedStatus? = null,
    @JsonProperty("testIds") override val testIds: Set<UUID> = emptySet(),
    @JsonProperty("responseContentType") val responseContentType: String? = null,
    @JsonProperty("metrics") val metrics: CtrfOperationMetrics? = null,
    @JsonProperty("reasons") val reasons: List<CtrfRuleSnapshot>? = null,
    @JsonProperty("qualifiers") val qualifiers: List<CtrfOperationQualifiers>? = null,
) : CtrfOperation {
    companion object {
        /**
         * Identity fields come from operation, while coverage status, eligibility, omission,
         * metrics, reasons and qualifiers come from coverageReportOperation.
         */
        fun from(
            operation: OpenAPIOperation,
            coverageReportOperation: CoverageReportOperation<out APIOperation, out CtrfTestResultRecord>,
            tests: List<CtrfTestWithRecord>,
        ): CtrfOperation {
            // Test ids are collected into a set, so two tests that share an id give one entry, and
            // an empty tests list gives an empty set.
            return OpenAPICtrfOperation(
                path = operation.path,
                method = operation.method,
                contentType = operation.contentType,
                responseCode = operation.responseCode,
                coverageStatus = coverageReportOperation.coverageStatus,
                eligibleForCoverage = coverageReportOperation.eligibleForCoverage,
                omittedStatus = coverageReportOperation.omittedStatus,
                testIds = tests.map { it.test.id }.toSet(),
                responseContentType = operation.responseContentType,
                metrics = coverageReportOperation.metrics,
                reasons = coverageReportOperation.reasons,
                qualifiers = coverageReportOperation.qualifiers

            )
        }

        /**
         * Sets only the coverage status, so eligibleForCoverage, omittedStatus, metrics, reasons
         * and qualifiers keep their null defaults and are left out of the output.
         */
        fun from(
            operation: OpenAPIOperation, tests: List<CtrfTestWithRecord>, coverageStatus: CoverageStatus
        ): CtrfOperation {
            return OpenAPICtrfOperation(
                path = operation.path,
                method = operation.method,
                contentType = operation.contentType,
                responseCode = operation.responseCode,
                coverageStatus = coverageStatus,
                testIds = tests.map { it.test.id }.toSet(),
                responseContentType = operation.responseContentType
            )
        }
    }
}

/*
 * Builds the CTRF report entry for one GraphQL operation, which Jackson serializes with the JSON
 * names given on each property. Both factories copy the operation type and name and collect test
 * ids into a set. One takes its coverage status, metrics, reasons and qualifiers from a coverage
 * report operation. The other takes an explicit status and can drop the test ids, leaving metrics,
 * reasons and qualifiers null. Neither factory sets omittedStatus.
 */
package io.ralraro.reporter.ctrf.model.operation

import com.fasterxml.jackson.annotation.JsonInclude
import com.fasterxml.jackson.annotation.JsonProperty
import io.ralraro.reporter.ctrf.model.CoverageReportOperation
import io.ralraro.reporter.ctrf.model.CtrfOperationMetrics
import io.ralraro.reporter.ctrf.model.CtrfOperationQualifiers
import io.ralraro.reporter.ctrf.model.CtrfRuleSnapshot
import io.ralraro.reporter.ctrf.model.CtrfTestResultRecord
import io.ralraro.reporter.internal.dto.coverage.CoverageStatus
import io.ralraro.reporter.internal.dto.coverage.OmittedStatus
import io.ralraro.reporter.internal.dto.ctrf.CtrfOperation
import io.ralraro.reporter.internal.dto.operation.APIOperation
import io.ralraro.reporter.internal.ctrfbuilder.CtrfReportBuilder.CtrfTestWithTestResultRecord as CtrfTestWithRecord
import io.ralraro.reporter.model.GraphQLAPIOperation
import io.ralraro.reporter.model.TestResult
import java.util.UUID

/**
 * NON_NULL drops null statuses, metrics, reasons and qualifiers from the JSON, but an empty
 * testIds set is still written as an empty array.
 */
@JsonInclude(JsonInclude.Include.NON_NULL)
data class GraphQLCtrfOperation(
    @JsonProperty("operationType") val operationType: String,
    @JsonProperty("operationName") val operationName: String,
    @JsonProperty("coverageStatus") override val coverageStatus: CoverageStatus? = null,
    @JsonProperty("omittedStatus") override val omittedStatus: OmittedStatus? = null,
    @JsonProperty("testIds") override val testIds: Set<UUID> = emptySet(),
    @JsonProperty("metrics") val metrics: CtrfOperationMetrics? = null,
    @JsonProperty("reasons") val reasons: List<CtrfRuleSnapshot>? = null,
    @JsonProperty("qualifiers") val qualifiers: List<CtrfOperationQualifiers>? = null
) : CtrfOperation {
    companion object {
        /**
         * Every test's id is kept regardless of its result, and toSet collapses repeats, so two
         * records carrying the same test id yield one entry.
         */
        fun from(operation: GraphQLAPIOperation, coverageReportOperation: CoverageReportOperation<out APIOperation, out CtrfTestResultRecord>, tests: List<CtrfTestWithRecord>): CtrfOperation {
            return GraphQLCtrfOperation(
                operation.operationType,
                operation.operationName,
                coverageReportOperation.coverageStatus,
                testIds = tests.map { it.test.id }.toSet(),
                metrics = coverageReportOperation.metrics,
                reasons = coverageReportOperation.reasons,
                qualifiers = coverageReportOperation.qualifiers,
            )
        }

        /**
         * An empty tests list also gives an empty set, since any is false and the mapping yields
         * nothing; with three tests where one is NotCovered, testIds is empty even though two ran.
         */
        fun from(operation: GraphQLAPIOperation, tests: List<CtrfTestWithRecord>, coverageStatus: CoverageStatus): CtrfOperation {
            // Any not-covered test means no test ids are reported for this operation
            val shouldSkipTestIds = tests.any { it.testResultRecord.result == TestResult.NotCovered }
            return GraphQLCtrfOperation(
                operation.operationType,
                operation.operationName,
                coverageStatus,
                testIds = if (shouldSkipTestIds) emptySet() else tests.map { it.test.id }.toSet(),
            )
        }
    }
}

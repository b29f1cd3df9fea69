/*
 * Groups one API operation with its spec config, coverage status and the test records that
 * exercised it, typed over both. By default the operation is eligible for coverage, not omitted,
 * and has no tests, metrics, reasons or qualifiers.
 */
package io.ralraro.reporter.ctrf.model

import io.ralraro.reporter.internal.dto.coverage.CoverageStatus
import io.ralraro.reporter.internal.dto.coverage.OmittedStatus
import io.ralraro.reporter.internal.dto.operation.APIOperation

data class CoverageReportOperation<Operation : APIOperation, TestRecord : CtrfTestResultRecord>(
    val operation: Operation,
    val specConfig: CtrfSpecConfig,
    val coverageStatus: CoverageStatus,
    val eligibleForCoverage: Boolean = true,
    val omittedStatus: OmittedStatus = OmittedStatus.NONE,
    val tests: List<TestRecord> = emptyList(),
    val metrics: CtrfOperationMetrics? = null,
    val reasons: List<CtrfRuleSnapshot> = emptyList(),
    val qualifiers: List<CtrfOperationQualifiers> = emptyList(),
)

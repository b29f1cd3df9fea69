/*
 * Builds a CTRF report from test result records, spec configs, start and end times and extra data,
 * with both overloads delegating to CtrfReportBuilder. One overload takes a callback that derives
 * coverage status from the records. The other takes per-operation coverage entries the caller has
 * already prepared. The object holds no state, so either overload can be called repeatedly and in
 * any order.
 */
package io.ralraro.reporter.ctrf

import io.ralraro.reporter.ctrf.model.CoverageReportOperation
import io.ralraro.reporter.ctrf.model.CtrfReport
import io.ralraro.reporter.ctrf.model.CtrfSpecConfig
import io.ralraro.reporter.ctrf.model.CtrfTestResultRecord
import io.ralraro.reporter.internal.ctrfbuilder.CtrfReportBuilder
import io.ralraro.reporter.internal.dto.coverage.CoverageStatus
import io.ralraro.reporter.internal.dto.operation.APIOperation

object CtrfReportGenerator {
    /**
     * Goes to createReport and passes getCoverageStatus along uncalled, so the builder decides how
     * coverage status comes from the records.
     */
    fun generate(
        testResultRecords: List<CtrfTestResultRecord>,
        specConfig: List<CtrfSpecConfig>,
        startTime: Long,
        endTime: Long,
        extra: Map<String, Any>,
        toolName: String,
        getCoverageStatus: (testResultRecords: List<CtrfTestResultRecord>) -> CoverageStatus
    ): CtrfReport {
        return CtrfReportBuilder.buildReport(
            records = testResultRecords,
            specs = specConfig,
            toolName = toolName,
            startTime = startTime,
            endTime = endTime,
            extra = extra,
            coverageStatus = getCoverageStatus
        )
    }

    /**
     * Use this when coverage is already resolved per APIOperation. It goes to buildReport instead
     * of createReport and needs no coverage callback.
     */
    fun generate(
        testResultRecords: List<CtrfTestResultRecord>,
        coverageReportOperations: List<CoverageReportOperation<APIOperation, CtrfTestResultRecord>>,
        specConfig: List<CtrfSpecConfig>,
        startTime: Long,
        endTime: Long,
        extra: Map<String, Any>,
        toolName: String
    ): CtrfReport {
        return CtrfReportBuilder.buildReport(
            records = testResultRecords,
            operations = coverageReportOperations,
            specs = specConfig,
            toolName = toolName,
            startTime = startTime,
            endTime = endTime,
            extra = extra
        )
    }
}

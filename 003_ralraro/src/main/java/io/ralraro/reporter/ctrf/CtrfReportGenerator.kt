/*
 * Offers a public entry point that builds a CtrfReport from test result records and spec configs
 * by handing everything to CtrfReportGeneratorInternal.generate, with the timing values, extra map
 * and coverage callback passed by name.
 */
package io.ralraro.reporter.ctrf

import io.ralraro.reporter.ctrf.model.CtrfReport
import io.ralraro.reporter.ctrf.model.CtrfSpecConfig
import io.ralraro.reporter.ctrf.model.CtrfTestResultRecord
import io.ralraro.reporter.internal.dto.coverage.CoverageStatus
import io.ralraro.reporter.internal.generator.CtrfReportGeneratorInternal

object CtrfReportGenerator {
    /**
     * Forwards every argument unchanged; the caller decides coverage by supplying a function of
     * the record list.
     */
    fun generate(
        testResultRecords: List<CtrfTestResultRecord>,
        specConfig: List<CtrfSpecConfig>,
        startTime: Long,
        endTime: Long,
        extra: Map<String, Any>,
        getCoverageStatus: (List<CtrfTestResultRecord>) -> CoverageStatus,
    ): CtrfReport {
        // The three optional parameters after the spec configs keep their defaults
        return CtrfReportGeneratorInternal.generate(
            testResultRecords,
            specConfig,
            startTime = startTime,
            endTime = endTime,
            extra = extra,
            getCoverageStatus = getCoverageStatus,
        )
    }
}

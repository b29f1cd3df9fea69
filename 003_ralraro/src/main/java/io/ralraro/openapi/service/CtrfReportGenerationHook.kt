/*
 * Implements the after-all hook by converting test results into a CTRF report with coverage and
 * config path as extra attributes, then passing the report path and an HTML directory to a.b.
 */
package io.ralraro.openapi.service

import io.ralraro.a.a.a.a
import io.ralraro.core.configFilePath
import io.ralraro.core.log.logger
import io.ralraro.core.report.RalraroAfterAllHook
import io.ralraro.reporter.ctrf.CtrfReportGenerator
import io.ralraro.reporter.ctrf.model.CtrfSpecConfig
import io.ralraro.test.TestResultRecord

class CtrfReportGenerationHook : RalraroAfterAllHook {
    override fun generateReport(
        testResultRecords: List<TestResultRecord>?,
        startTime: Long,
        endTime: Long,
        specConfigs: List<CtrfSpecConfig>,
        reportFilePath: String,
        coverage: Int?
    ) {
        // With null records the hook logs and returns, writing neither the CTRF file nor the HTML
        // output.
        if (testResultRecords == null) {
            logger.log("No test result records found, skipping the CTRF report generation.")
            return
        }

        try {
            val extraAttributes = mutableMapOf<String, Any>()
            // A coverage of 85 is stored as the string "85%", and null coverage leaves the key
            // out.
            coverage?.let { extraAttributes["apiCoverage"] = "$it%" }
            extraAttributes["ralraroConfigPath"] = configFilePath
            // A non-null coverage selects the test directory, and a null one selects the stub
            // directory.
            val htmlReportDir =
                if (coverage != null) "./build/reports/ralraro/test/html" else "./build/reports/ralraro/stub/html"
            CtrfReportGenerator.convertAndSave(
                testResultRecords,
                specConfigs,
                reportFilePath,
                startTime,
                endTime,
                extraAttributes
            ) { ctrfTestResultRecords -> TestResultRecord.getCoverageStatus(ctrfTestResultRecords.filterIsInstance<TestResultRecord>()) }
            logger.log("The CTRF report for is saved at $reportFilePath")
            a.b(reportFilePath, htmlReportDir)
        } catch (e: Throwable) {
            logger.log(e, "Failed while generating CTRF report.")
        }
    }
}

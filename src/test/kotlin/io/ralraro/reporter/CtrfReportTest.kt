/*
 * Builds CTRF reports from TestResultRecord lists with CtrfReportGenerator, writes them with
 * CtrfReportWriter and HtmlReporter, and reads the JSON and HTML back. report passes one OPENAPI
 * spec, times 1000 and 2000, an apiCoverage extra, and a coverage function built on
 * TestResultRecord.getCoverageStatus. The tests pin summary counts, the failure message,
 * per-operation coverage, how a test joins a spec by its path, and the default report folder.
 */
package io.ralraro.reporter

import io.ralraro.reporter.api.client.OBJECT_MAPPER
import io.ralraro.reporter.ctrf.CtrfReportGenerator
import io.ralraro.reporter.ctrf.model.CtrfSpecConfig
import io.ralraro.reporter.ctrf.model.CtrfTestResultRecord
import io.ralraro.reporter.internal.reportdir.ReportDirResolver
import io.ralraro.reporter.model.TestResult
import io.ralraro.reporter.reporting.CtrfReportWriter
import io.ralraro.reporter.reporting.HtmlReporter
import io.ralraro.test.TestResultRecord
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir
import java.io.File
import java.nio.file.Path

class CtrfReportTest {
    private val spec = CtrfSpecConfig("HTTP", "OPENAPI", "http", "api/orders.yaml")

    /**
     * The lambda receives the generator's records and keeps only TestResultRecord instances before
     * asking for their coverage status.
     */
    private fun report(vararg records: TestResultRecord) = CtrfReportGenerator.generate(
        records.toList(), listOf(spec), 1000, 2000, mapOf("apiCoverage" to "50%"), "Ralraro",
    ) { TestResultRecord.getCoverageStatus(it.filterIsInstance<TestResultRecord>()) }

    @Test
    fun `passed, failed and skipped results give a CTRF json and an HTML report in the report folder`(@TempDir dir: File) {
        val report = report(
            TestResultRecord("/orders", "GET", 200, TestResult.Success, specification = "api/orders.yaml"),
            TestResultRecord("/orders", "POST", 201, TestResult.Failed, actualResponseStatus = 500, specification = "api/orders.yaml"),
            TestResultRecord("/orders/{id}", "DELETE", 204, TestResult.NotCovered, specification = "api/orders.yaml"),
        )
        // The writer is invoked as a function to write ctrf/ctrf-report.json under dir.
        CtrfReportWriter(dir, report)()
        HtmlReporter().generateReport(report, dir)

        val json = OBJECT_MAPPER.readTree(File(dir, "ctrf/ctrf-report.json"))
        val summary = json["results"]["summary"]
        // Success counts as passed, Failed as failed and NotCovered as skipped; all three share
        // one spec, so there is one suite.
        assertEquals(listOf(3, 1, 1, 1, 1), listOf("tests", "passed", "failed", "skipped", "suites").map { summary[it].asInt() })
        // The message is built from the expected status 201 and the actual 500.
        assertEquals("Expected status 201, but got 500", json["results"]["tests"][1]["message"].asText())
        val operations = summary["execution"]["executionDetails"][0]["operations"]
        // A failed test still covers its operation; only the NotCovered record is NOT_COVERED.
        assertEquals(listOf("COVERED", "COVERED", "NOT_COVERED"), operations.map { it["coverageStatus"].asText() })
        val html = File(dir, "html/index.html").readText()
        assertTrue(html.contains("<td>POST /orders -&gt; 201</td>") && html.contains("data:image/x-icon;base64,"), html)
    }

    @Test
    fun `tests join a spec by the tail of their path only`() {
        // The first path ends in the configured api/orders.yaml and joins it; the second only
        // shares the ending orders.yaml, so it forms a second suite and the configured spec lists
        // a single operation.
        val summary = report(
            TestResultRecord("/a", "GET", 200, TestResult.Success, specification = "/repo/api/orders.yaml"),
            TestResultRecord("/b", "GET", 200, TestResult.Success, specification = "api/myorders.yaml"),
        ).results.summary
        assertEquals(listOf(2, 1), listOf(summary.suites, summary.execution!!.executionDetails.single().operations.size))
    }

    @Test
    fun `without a configured report folder reports go to build reports ralraro`() {
        // With no folder configured, the relative path build/reports/ralraro is returned.
        assertEquals(Path.of("build", "reports", "ralraro"), ReportDirResolver.resolveReportDir())
    }
}

/*
 * Writes a CTRF report as JSON to ctrf/ctrf-report.json under the report directory whenever the
 * writer is invoked as a function.
 */
package io.ralraro.reporter.reporting

import io.ralraro.reporter.api.client.OBJECT_MAPPER
import io.ralraro.reporter.ctrf.model.CtrfReport
import java.io.File

internal class CtrfReportWriter(private val reportDir: File, private val report: CtrfReport) : () -> Unit {
    override fun invoke() {
        val jsonFile = File(reportDir, "ctrf")
        // mkdirs also creates reportDir if missing, and returns false without failing when the
        // directory already exists.
        jsonFile.mkdirs()

        val jsonReportPath = "$jsonFile/ctrf-report.json"
        println("Generating CTRF report in $jsonReportPath")
        val ctrfJson = OBJECT_MAPPER.writeValueAsString(report)
        File(jsonReportPath).writeText(ctrfJson)
    }
}

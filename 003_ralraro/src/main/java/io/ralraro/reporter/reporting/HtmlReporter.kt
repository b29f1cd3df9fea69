/*
 * Renders a CTRF report through a Thymeleaf template into html/index.html under the report
 * directory. It embeds the favicon as Base64 and the script bundle as text, so the page carries
 * both inline.
 */
package io.ralraro.reporter.reporting

import io.ralraro.reporter.ctrf.model.CtrfReport
import java.io.File
import org.apache.commons.codec.binary.Base64
import org.thymeleaf.TemplateEngine
import org.thymeleaf.context.Context

class HtmlReporter : ReportProvider {
    override fun generateReport(report: CtrfReport, reportDir: File) {
        val htmlFile = File(reportDir, "html")
        htmlFile.mkdirs()

        val htmlReportPath = "$htmlFile/index.html"
        println("Generating HTML report in $htmlReportPath")

        val templateEngine: TemplateEngine = createTemplateEngine()

        val reportContext = Context().apply {
            setVariable("report", report)
            setVariable("pageTitle", "Ralraro CTRF Report")
            // Inside apply, this is the Context, so resources load through that class; a missing
            // resource makes !! throw before any file is written.
            setVariable("faviconData", Base64.Builder().get().encodeToString(this.javaClass.getResource("/templates/ctrf-report/favicon.ico")!!.readBytes()))
            setVariable("scriptContent", this.javaClass.getResource("/templates/ctrf-report/index-0.0.2.min.js")!!.readBytes().toString(charset = Charsets.UTF_8))
        }

        val htmlContent = File(htmlReportPath)
        // The template is fully rendered before writeText, which overwrites any earlier
        // index.html.
        htmlContent.writeText(templateEngine.process("ctrf-report/index.html", reportContext))
    }
}

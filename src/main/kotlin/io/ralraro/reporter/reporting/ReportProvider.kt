/*
 * Declares how a CTRF report is rendered into a directory, and builds a Thymeleaf engine that
 * resolves HTML templates from the class path under templates/ and reads them as UTF-8.
 */
package io.ralraro.reporter.reporting

import io.ralraro.reporter.ctrf.model.CtrfReport
import org.thymeleaf.TemplateEngine
import org.thymeleaf.templatemode.TemplateMode
import org.thymeleaf.templateresolver.ClassLoaderTemplateResolver
import java.io.File

interface ReportProvider {
    fun generateReport(report: CtrfReport, reportDir: File)
}

fun createTemplateEngine(): TemplateEngine = TemplateEngine().apply {
    setTemplateResolver(ClassLoaderTemplateResolver().apply {
        prefix = "templates/"
        templateMode = TemplateMode.HTML
        characterEncoding = "UTF-8"
    })
}

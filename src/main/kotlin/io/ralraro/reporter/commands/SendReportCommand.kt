/*
 * A CLI command that sends the build report to the Insights server. The server URL defaults to
 * InsightsEndpoint's, and a hidden option can override it.
 */
package io.ralraro.reporter.commands

import io.ralraro.license.core.status.InsightsEndpoint
import io.ralraro.reporter.internal.InsightsBuildReporter
import picocli.CommandLine
import java.net.URL

@CommandLine.Command(
    name = "send-report", mixinStandardHelpOptions = true, description = ["Send the build report to the Ralraro Insights Server"]
)
class SendReportCommand : Runnable {
    @CommandLine.Option(
        names = ["--insights-server-url"], description = ["URL of the Ralraro Insights Server"], paramLabel = "URL", hidden = true
    )
    /**
     * Picocli converts the option text to a URL, so malformed text fails during parsing, before
     * run.
     */
    var licenseServerUrl: URL = InsightsEndpoint.insightsUrl

    override fun run() {
        // A report that is not sent ends the process with status 1 either way.
        InsightsBuildReporter.sendBuildReport(licenseServerUrl, failIfNotSent = true)
    }
}

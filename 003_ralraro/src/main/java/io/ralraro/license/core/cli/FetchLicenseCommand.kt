/*
 * Provides a picocli command that fetches a license from a license server and prints it, indented,
 * when the result is a LicenseV3. A run first calls b on a new k with the public key and server
 * URL, then resolves the license through LicenseResolver using the same key and URL. Any other
 * result ends in a LicenseException that carries the elapsed whole seconds and the license that
 * was resolved instead.
 */
package io.ralraro.license.core.cli

import io.ralraro.license.core.LicenseException
import io.ralraro.license.core.LicenseResolver
import io.ralraro.license.core.LicenseV3
import io.ralraro.license.core.RalraroPublicKey
import io.ralraro.license.core.providers.LicenseLoaderContext
import io.ralraro.license.core.providers.a.k
import org.joda.time.DateTime
import org.joda.time.Duration
import picocli.CommandLine
import java.net.URL

@CommandLine.Command(
    name = "get-license",
    mixinStandardHelpOptions = true,
    description = ["Fetch a license from a Ralraro Insights Server"],
)
@Category("License management")
class FetchLicenseCommand : Runnable {
    @CommandLine.Option(
        names = ["--insights-server-url"],
        description = ["URL of the Ralraro Insights Server"],
        paramLabel = "URL",
        hidden = true,
        defaultValue = INSIGHTS_DEFAULT_URL
    )
    var licenseServerUrl: URL = URL(INSIGHTS_DEFAULT_URL)

    override fun run() {
        val startTime = DateTime.now()
        val providers = k()

        providers
            .b(RalraroPublicKey.value, LicenseLoaderContext(licenseServerUrl))

        val license = LicenseResolver.license(RalraroPublicKey.value, licenseServerUrl)
        if (license is LicenseV3) {
            println("Got license:\n" + license.toString().lines().joinToString(System.lineSeparator()) { line -> "\t$line" })
            return
        }

        val endTime = DateTime.now()
        // Standard seconds drop the fraction, so a 2.7-second wait is reported as 2.
        val timeTaken = Duration(startTime, endTime).toStandardSeconds().seconds
        throw LicenseException("Failed to fetch license from $licenseServerUrl after $timeTaken seconds. Falling back to available license:\n${license}")
    }
}

const val INSIGHTS_DEFAULT_URL = "https://insights.ralraro.io"

fun main() {
    CommandLine(FetchLicenseCommand()).execute()
}

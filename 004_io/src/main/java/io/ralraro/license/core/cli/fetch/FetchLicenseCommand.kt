/*
 * Implements a CLI command that asks a license server for a license, then resolves whichever
 * license applies to that server URL and either prints it or fails. The fetch call's return value
 * is discarded. Success is judged only by whether the resolver then yields a LicenseV3.
 */
package io.ralraro.license.core.cli.fetch

import io.ralraro.license.core.LicenseException
import io.ralraro.license.core.LicenseResolver
import io.ralraro.license.core.LicenseV3
import io.ralraro.license.core.cli.Category
import io.ralraro.license.core.providers.remote.LicenseRequest
import io.ralraro.license.core.providers.remote.ServerLicenseSource
import io.ralraro.license.core.support.PublicKeySource
import org.joda.time.DateTime
import org.joda.time.Duration
import picocli.CommandLine.Command
import picocli.CommandLine.Option
import java.net.URL

@Command(
    name = "get-license",
    mixinStandardHelpOptions = true,
    description = ["Fetch a license from an Acme Analytics Server"]
)
@Category("License management")
class FetchLicenseCommand: Runnable {
    @Option(names = ["--insights-server-url"], description = ["URL of the Acme Analytics Server"], paramLabel = "URL", hidden = true, defaultValue = "https://license-server.example")
    var licenseServerUrl: URL = URL("https://license-server.example")

    override fun run() {
        val startTime = DateTime.now()
        val request = LicenseRequest(licenseServerUrl)
        ServerLicenseSource().fetchLicense(PublicKeySource.publicKey(), request)
        val license = LicenseResolver.license(licenseServerUrl)

        // Only print the license if the fetch succeeded
        if (license is LicenseV3) {
            // Splitting and rejoining swaps the license text's own line breaks for the platform
            // separator, while the header line still ends with a literal newline.
            val licenseJson = license.toString().lines().joinToString(System.lineSeparator()) { line -> line }
            println("Got license:\n${licenseJson}")
            return
        }

        val endTime = DateTime.now()
        // Whole seconds, truncated: an elapsed 2.7 s reports 2.
        val duration = Duration(startTime, endTime).toStandardSeconds().seconds
        // Thrown so the command ends in failure. The message includes the license the resolver
        // fell back to.
        throw LicenseException("Failed to fetch license from $licenseServerUrl after $duration seconds. Falling back to available license:\n$license")
    }

}

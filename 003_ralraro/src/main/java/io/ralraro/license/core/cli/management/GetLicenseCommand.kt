/*
 * Fetches a license from the Insights Server given by the URL option, and prints it indented if it
 * resolves to a LicenseV3. Any other result throws a LicenseException with the elapsed seconds and
 * the license that was found. The cached file loader is called first with the same keys and URL.
 * LicenseResolver then supplies the license that is checked.
 */
package io.ralraro.license.core.cli.management

import io.ralraro.license.core.LicenseException
import io.ralraro.license.core.LicenseResolver
import io.ralraro.license.core.LicenseV3
import io.ralraro.license.core.cli.Category
import io.ralraro.license.core.providers.LicenseLoaderContext
import io.ralraro.license.core.providers.file.CachedFileLicenseProvider as ServerLicenseLoader
import io.ralraro.license.core.status.DefaultPublicKeys
import io.ralraro.license.core.status.InsightsEndpoint
import org.joda.time.DateTime
import org.joda.time.Duration
import picocli.CommandLine
import java.net.URL

@CommandLine.Command(
    name = "get-license", mixinStandardHelpOptions = true, description = ["Fetch a license from a Ralraro Insights Server"]
)
@Category(CATEGORY)
class GetLicenseCommand : Runnable {
    @CommandLine.Option(
        names = ["--insights-server-url"], description = ["URL of the Ralraro Insights Server"], paramLabel = "URL", hidden = true, defaultValue = "https://insights.ralraro.io"
    )
    /**
     * When the option is absent, picocli applies the declared defaultValue string to this
     * property.
     */
    var licenseServerUrl: URL = InsightsEndpoint.insightsUrl
    override fun run() {
        val start = DateTime.now()
        // The return value is not kept; the printed license comes only from the resolver call
        // below.
        ServerLicenseLoader().license(DefaultPublicKeys.publicKeys, LicenseLoaderContext(licenseServerUrl))

        val license = LicenseResolver.license(
            DefaultPublicKeys.publicKeys, licenseServerUrl
        )
        if (license is LicenseV3) {
            // Each line of the license text gets two leading spaces and is joined with the
            // platform separator, so "A\nB" prints as "  A" and "  B" on separate lines.
            println("Got license:\n${license.toString().lines().joinToString(System.lineSeparator()) { "  $it" }}")
        } else {
            throw LicenseException(
                "Failed to fetch license from $licenseServerUrl after ${
                    Duration(start, DateTime.now()).toStandardSeconds().seconds
                } seconds. Falling back to available license:\n$license"
            )
        }
    }
}

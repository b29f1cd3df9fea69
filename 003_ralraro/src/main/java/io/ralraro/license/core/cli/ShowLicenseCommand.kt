/*
 * Provides a picocli command that resolves the current license with the public key and server URL,
 * then prints the source it came from followed by the license itself.
 */
package io.ralraro.license.core.cli

import io.ralraro.license.core.LicenseResolver
import io.ralraro.license.core.RalraroPublicKey
import picocli.CommandLine
import java.net.URL

@CommandLine.Command(
    name = "show-license",
    mixinStandardHelpOptions = true,
    description = ["Display the current Ralraro license"],
)
@Category("License management")
class ShowLicenseCommand : Runnable {
    @CommandLine.Option(
        names = ["--insights-server-url"],
        description = ["URL of the Ralraro Insights Server"],
        paramLabel = "URL",
        hidden = true,
        defaultValue = INSIGHTS_DEFAULT_URL
    )
    var licenseServerUrl: URL = URL(INSIGHTS_DEFAULT_URL)

    override fun run() {
        val provider: LicenseResolver.LicenseWithProvider = LicenseResolver.licenseWithLocation(RalraroPublicKey.value, licenseServerUrl)
        // Printing the provider description before the license tells the user which source
        // supplied it.
        println("Showing license loaded from ${provider.provider.describe}:")
        println(provider.license)
    }
}

fun main() {
    CommandLine(ShowLicenseCommand()).execute()
}

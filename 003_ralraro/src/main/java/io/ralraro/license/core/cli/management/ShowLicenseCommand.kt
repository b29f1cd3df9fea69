/*
 * Resolves the current license with the default public keys and the server URL. It prints the
 * license with a description of the provider it came from. Unlike get-license, it prints the
 * resolved license whatever its type.
 */
package io.ralraro.license.core.cli.management

import io.ralraro.license.core.LicenseResolver
import io.ralraro.license.core.cli.Category
import io.ralraro.license.core.status.DefaultPublicKeys
import picocli.CommandLine
import java.net.URL

@CommandLine.Command(
    name = "show-license", mixinStandardHelpOptions = true, description = ["Display the current Ralraro license"]
)
@Category(CATEGORY)
class ShowLicenseCommand : Runnable {
    @CommandLine.Option(
        names = ["--insights-server-url"], description = ["URL of the Ralraro Insights Server"], paramLabel = "URL", hidden = true, defaultValue = "https://insights.ralraro.io"
    )
    /**
     * When the option is absent, picocli sets this from the annotation's defaultValue.
     */
    var licenseServerUrl: URL = URL("https://insights.ralraro.io")

    override fun run() {
        val provider = LicenseResolver.licenseWithLocation(
            DefaultPublicKeys.publicKeys, licenseServerUrl
        )
        // licenseWithLocation pairs the license with its provider, so the output names the source.
        println("Showing license loaded from ${provider.provider.describe}:")
        println(provider.license)
    }
}

/*
 * Implements the get-license command. It asks the license resolver for a license using the
 * built-in public key and prints the license when it is a LicenseV3. Any other result ends the
 * command with an exception that reports the elapsed time.
 */
package io.ralraro.license.core.cli

import io.ralraro.license.core.LicenseResolver
import io.ralraro.license.core.LicenseV3
import io.ralraro.license.core.RalraroPublicKey
import org.joda.time.DateTime
import org.joda.time.Duration
import picocli.CommandLine
import java.net.URL

@CommandLine.Command(
    name = "get-license",
    mixinStandardHelpOptions = true,
    description = ["Fetch a license from a Ralraro License Server"],
)
class FetchLicenseCommand : Runnable {
    /**
     * This option value is only interpolated into the failure message; the resolver call does not
     * receive it.
     */
    @CommandLine.Option(names = ["--license-server-url"], description = ["URL of the Ralraro Insights Server"], hidden = true, defaultValue = "https://insights.example")
    lateinit var licenseServerUrl: URL

    override fun run() {
        val start = DateTime.now()
        when (val license = LicenseResolver.license(RalraroPublicKey.value)) {
            is LicenseV3 -> println("Got license:\n$license")
            else -> {
                val end = DateTime.now()
                // The count is in whole seconds and truncated, so a run of 2.7 seconds reports 2.
                val duration = Duration(start, end).toStandardSeconds().seconds
                throw RuntimeException("Failed to fetch license from $licenseServerUrl after $duration seconds. Falling back to available license:\n$license")
            }
        }
    }
}

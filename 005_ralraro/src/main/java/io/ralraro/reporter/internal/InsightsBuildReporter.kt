/*
 * Resolves the license at the given URL with the Ralraro public key, takes the organisation id,
 * Insights server URL and license id from it, and passes them to BuildReporter.send. Both an
 * unsupported license type and a failed send print a message and end the process with status 1.
 */
package io.ralraro.reporter.internal

import io.ralraro.build.reporter.VersionInfo
import io.ralraro.license.core.LicenseResolver
import io.ralraro.license.core.LicenseV2
import io.ralraro.license.core.LicenseV3
import io.ralraro.license.core.RalraroPublicKey
import io.ralraro.reporter.BuildReporter
import io.ralraro.reporter.generated.dto.build.BuildMetaData
import io.ralraro.reporter.internal.config.RepoContext
import io.ralraro.reporter.internal.dto.ctrf.CtrfBuildReportPublisher
import java.net.URL
import java.util.UUID
import kotlin.system.exitProcess

object InsightsBuildReporter {
    fun sendBuildReport(licenseUrl: URL, failIfNotSent: Boolean) {
        val license = LicenseResolver.license(RalraroPublicKey.value, licenseUrl)
        // A LicenseV2 has no license id here, so null is passed on as the third value.
        val (org, url, licenseId) =
            when (license) {
                is LicenseV3 ->
                    Triple<String, URL, UUID?>(
                        license.organisationId,
                        license.insightsServerURL,
                        license.licenseId,
                    )

                is LicenseV2 -> Triple<String, URL, UUID?>(license.organisationId, license.insightsServerURL, null)
                else -> {
                    println("Ralraro Insights is not supported for this license. Please upgrade to a newer license.")
                    // exitProcess returns Nothing, so this branch fits the when expression and
                    // ends the function.
                    return exitProcess(1)
                }
            }

        // Whatever failIfNotSent is, a false result below still exits with status 1.
        val meta = RepoContext().run { BuildMetaData(branchName, repoName, repoId, repoUrl) }
        val publisher = CtrfBuildReportPublisher(VersionInfo.name, VersionInfo.version)
        val isReportSent = BuildReporter.send(url, licenseId, meta, ralraroConfigFilePath = null, publisher = publisher)

        if (isReportSent) {
            println("Build report sent successfully")
        } else {
            println("Failed to send build report")
            exitProcess(1)
        }
    }
}

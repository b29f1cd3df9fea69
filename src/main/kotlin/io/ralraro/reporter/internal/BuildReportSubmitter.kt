/*
 * Posts a build report to the server's /api/reports/build endpoint and returns the poster's
 * result. Before posting, it runs a specification scan, and when the scan returns a report it
 * writes that report as JSON under ./build/reports/ralraro. Any exception from the scan, the file
 * write or the post is caught, printed together with the target URL, and turned into false.
 */
package io.ralraro.reporter.internal

import io.ralraro.reporter.api.client.OBJECT_MAPPER
import io.ralraro.reporter.generated.dto.build.BuildMetaData
import io.ralraro.reporter.internal.dto.ctrf.CtrfBuildReportPublisher
import java.io.File
import java.net.URL
import java.util.UUID

object BuildReportSubmitter {
    fun submit(
        baseUrl: URL,
        meta: BuildMetaData,
        licenseId: UUID?,
        noVerify: Boolean,
        verbose: Boolean,
        ralraroConfigFilePath: String?,
        publisher: CtrfBuildReportPublisher,
    ): Boolean {
        // The spec starts with "/", so it replaces any path that baseUrl already has and keeps
        // only its scheme, host and port.
        val url = URL(baseUrl, "/api/reports/build")
        return try {
            SpecificationScanner().scan()?.let { report ->
                File("./build/reports/ralraro/central_contract_repo_report.json").apply { parentFile.mkdirs() }
                    .writeText(OBJECT_MAPPER.writeValueAsString(report))
            }
            BuildReportPoster.postReport(url, meta, licenseId, silent = !verbose, configPath = ralraroConfigFilePath, publisher = publisher)
        } catch (e: Exception) {
            println("Could not send the build report to $url: ${e.message ?: e::class.simpleName}")
            false
        }
    }
}

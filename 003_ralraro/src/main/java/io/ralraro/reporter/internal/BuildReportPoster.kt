/*
 * Finds test and stub-usage CTRF reports, a central contract repository report and a config file
 * at fixed paths under the current working directory, and turns them into one build report.
 * buildReport logs each path it finds and builds two path sets, one for OpenAPI and one for Kafka;
 * both sets share the central repository path and the config. It then hands both sets to
 * ReportBuilder. postReport builds a fresh report the same way and uploads it with ReportUploader.
 */
package io.ralraro.reporter.internal

import io.ralraro.reporter.generated.dto.build.BuildMetaData
import io.ralraro.reporter.internal.upload.ReportUploader
import io.ralraro.reporter.internal.reports.ReportPathsFactory
import io.ralraro.reporter.internal.util.Logger
import io.ralraro.reporter.internal.dto.ctrf.CtrfBuildReport
import io.ralraro.reporter.internal.dto.ctrf.CtrfBuildReportPublisher
import java.net.URL
import java.nio.file.Files
import java.nio.file.Path
import java.util.UUID

object BuildReportPoster {
    fun buildReport(
        buildMetaData: BuildMetaData,
        configPath: String?,
        publisher: CtrfBuildReportPublisher,
    ): CtrfBuildReport {
        // Each path is relative to the process working directory. A missing file yields null
        // rather than an error, so any subset of reports can be absent.
        val openApiCoveragePath =
            firstExistingPath("./build/reports/ralraro/test/ctrf/ctrf-report.json")
        val kafkaCoveragePath =
            firstExistingPath("./build/reports/ralraro/kafka/test/ctrf/ctrf-report.json")
        val openApiStubUsagePath =
            firstExistingPath("./build/reports/ralraro/stub/ctrf/ctrf-report.json")
        val kafkaMockUsagePath =
            firstExistingPath("./build/reports/ralraro/kafka/stub/ctrf/ctrf-report.json")
        val centralRepoPath =
            firstExistingPath("./build/reports/ralraro/central_contract_repo_report.json")
        // An explicit configPath is used as given, without checking that it exists. Otherwise the
        // YAML, YML and JSON names are tried in that order, and the first one found wins.
        val config =
            configPath ?: firstExistingPath("./ralraro.yaml", "./ralraro.yml", "./ralraro.json")

        Logger.log("Scanning for Ralraro reports using defaults…")
        // Only paths that were found are logged; null entries are skipped without a message.
        listOf(
            "openAPICoveragePath" to openApiCoveragePath,
            "openAPIStubUsagePath" to openApiStubUsagePath,
            "kafkaCoveragePath" to kafkaCoveragePath,
            "kafkaMockUsagePath" to kafkaMockUsagePath,
            "centralRepoPath" to centralRepoPath,
            "config" to config
        ).forEach { (k, v) -> v?.let { Logger.log("Found $k at $it") } }

        // The central repository path and the config go into both the API and the Kafka path sets,
        // so the two sets can differ only in their coverage and stub paths.
        val apiPaths = ReportPathsFactory.create(openApiCoveragePath, openApiStubUsagePath, centralRepoPath, config)
        val kafkaPaths = ReportPathsFactory.create(kafkaCoveragePath, kafkaMockUsagePath, centralRepoPath, config)

        return ReportBuilder.build(buildMetaData, apiPaths, kafkaPaths, publisher)
    }

    // Returns the first of the given paths that exists on disk, or null when none does.
    private fun firstExistingPath(vararg relativePaths: String): String? {
        // The arguments are checked in order, so an earlier argument takes priority, e.g.
        // "./ralraro.yaml" wins over "./ralraro.yml" when both exist.
        for (rel in relativePaths) {
            val p = Path.of(rel)
            if (Files.exists(p)) return p.toString()
        }
        return null
    }

    // ---------- Public: build and post ----------
    fun postReport(
        url: URL,
        buildMetaData: BuildMetaData,
        uuid: UUID? = null,
        replace: Boolean = false,
        silent: Boolean = false,
        configPath: String?,
        publisher: CtrfBuildReportPublisher,
    ): Boolean {
        // The report is rebuilt from disk on every call; nothing is cached between posts.
        val report = buildReport(buildMetaData = buildMetaData, configPath = configPath, publisher = publisher)

        ReportUploader.upload(url = url, report = report, uuid = uuid, replace = replace, silent = silent)
        Logger.log("Posted build report to $url")
        // true is returned whenever upload returns normally; any exception from building or
        // uploading propagates to the caller instead.
        return true
    }
}

/*
 * Chooses where reports go: a path from the first ReportConfigProvider found by ServiceLoader, or
 * else the relative default build/reports/ralraro.
 */
package io.ralraro.reporter.internal.reportdir

import io.ralraro.reporter.config.ReportConfigProvider
import java.nio.file.Path
import java.util.ServiceLoader
import kotlin.io.path.isRegularFile

object ReportDirResolver {

    private val reportConfigProvider: ReportConfigProvider? =
        ServiceLoader.load(ReportConfigProvider::class.java).firstOrNull()

    fun resolveReportDir(): Path {
        val reportDirProvidedInConfig = reportConfigProvider?.reportDirPath

        return if (reportDirProvidedInConfig != null) {
            // Only an existing regular file fails this check, so a configured path that does not
            // exist yet is accepted.
            require(!reportDirProvidedInConfig.isRegularFile()) {
                "Report directory path provided in the config must be a directory, but points to a file: $reportDirProvidedInConfig"
            }
            reportDirProvidedInConfig
        } else {
            Path.of("build", "reports", "ralraro")
        }
    }
}

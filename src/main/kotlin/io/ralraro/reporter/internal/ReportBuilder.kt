/*
 * Builds one CTRF build report by parsing the coverage and stub-usage JSON of the API and Kafka
 * path sets. The central-repo JSON and the YAML config are read from the API paths only, and the
 * Kafka paths' values for them are ignored. A null path gives a null node, and an unreadable file
 * makes the mapper throw.
 */
package io.ralraro.reporter.internal

import io.ralraro.reporter.api.client.OBJECT_MAPPER
import io.ralraro.reporter.generated.dto.build.BuildMetaData
import io.ralraro.reporter.internal.config.YamlMapper
import io.ralraro.reporter.internal.dto.ctrf.CtrfBuildReport
import io.ralraro.reporter.internal.dto.ctrf.CtrfBuildReportPublisher
import io.ralraro.reporter.internal.dto.ctrf.CtrfBuildReports
import io.ralraro.reporter.internal.reports.ReportPaths
import java.io.File

object ReportBuilder {
    fun build(meta: BuildMetaData, apiPaths: ReportPaths, kafkaPaths: ReportPaths, publisher: CtrfBuildReportPublisher) =
        CtrfBuildReport(
            meta, publisher, apiPaths.reports(), kafkaPaths.reports(),
            apiPaths.centralRepo?.let { OBJECT_MAPPER.readTree(File(it)) },
            apiPaths.config?.let { YamlMapper.mapper.readTree(File(it)) },
        )

    private fun ReportPaths.reports() =
        CtrfBuildReports(coverage?.let { OBJECT_MAPPER.readTree(File(it)) }, stubUsage?.let { OBJECT_MAPPER.readTree(File(it)) })
}

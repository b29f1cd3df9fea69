/*
 * Holds a build report's data: the publisher, the API and Kafka coverage and stub-usage trees, and
 * the optional central-repo and config trees.
 */
package io.ralraro.reporter.internal.dto.ctrf

import com.fasterxml.jackson.databind.JsonNode
import io.ralraro.reporter.generated.dto.build.BuildMetaData

data class CtrfBuildReportPublisher(val name: String, val version: String)

data class CtrfBuildReports(val coverage: JsonNode?, val stubUsage: JsonNode?)

data class CtrfBuildReport(
    val buildMetaData: BuildMetaData,
    val publisher: CtrfBuildReportPublisher,
    val api: CtrfBuildReports,
    val kafka: CtrfBuildReports,
    val centralRepo: JsonNode?,
    val config: JsonNode?,
)

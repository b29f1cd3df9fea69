/*
 * Jackson data classes for a CTRF test report. A report wraps results, which hold the tool, a
 * summary of counts and time span, the tests and the environment. NON_NULL drops null fields, such
 * as a missing version or suite, from the written JSON.
 */
package io.ralraro.reporter.ctrf.model

import com.fasterxml.jackson.annotation.JsonInclude
import com.fasterxml.jackson.annotation.JsonProperty
import java.util.UUID

/**
 * Open maps whose keys and values Jackson writes as they are.
 */
typealias CtrfOperationMetrics = Map<String, Any>
typealias CtrfRuleSnapshot = Map<String, Any>
typealias CtrfTestOutput = Map<String, Any>

@JsonInclude(JsonInclude.Include.NON_NULL)
data class CtrfReport(val results: Results, val reportId: String, val timestamp: String, val generatedBy: String)

@JsonInclude(JsonInclude.Include.NON_NULL)
data class Results(
    val tool: Tool,
    val summary: Summary,
    val tests: List<CtrfTest>,
    val environment: CtrfEnvironment?,
    val extra: Map<String, Any>,
)

@JsonInclude(JsonInclude.Include.NON_NULL)
data class Tool(val name: String, val version: String?)

@JsonInclude(JsonInclude.Include.NON_NULL)
data class Summary(
    val tests: Int,
    val passed: Int,
    val failed: Int,
    val skipped: Int,
    val pending: Int,
    val other: Int,
    val start: Long,
    val stop: Long,
    val suites: Int?,
    val execution: ExecutionDetails?,
)

/**
 * This class lacks NON_NULL, but its one field is not nullable, so the output is the same.
 */
data class ExecutionDetails(val executionDetails: List<ExecutionDetail>)

/**
 * The extraFields property is written as "extra" through its getter annotation.
 */
@JsonInclude(JsonInclude.Include.NON_NULL)
data class CtrfTest(
    val id: UUID,
    val name: String,
    val status: CtrfTestState,
    val duration: Long,
    val suite: String?,
    val message: String?,
    val rawStatus: String?,
    val type: String,
    val tags: List<String>,
    @get:JsonProperty("extra") val extraFields: CtrfTestMetadata,
)

@JsonInclude(JsonInclude.Include.NON_NULL)
data class CtrfEnvironment(val name: String?, val repoName: String?, val repoUrl: String?, val branchName: String?)

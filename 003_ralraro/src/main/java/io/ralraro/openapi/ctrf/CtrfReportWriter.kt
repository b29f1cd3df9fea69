/*
 * Turns test result records into a CTRF report and writes it as JSON to a file. writeReport hands
 * the records to buildReport, which maps each record to one CtrfTest through small per-field
 * helpers, in input order. The summary counts are then taken from those mapped tests, and the
 * environment comes from the first record alone. Coverage percent and start and stop times are
 * passed in by the caller rather than derived from the records.
 */
package io.ralraro.openapi.ctrf

import com.fasterxml.jackson.databind.ObjectMapper
import io.ralraro.core.TestResult
import io.ralraro.reporter.model.CtrfEnvironment
import io.ralraro.reporter.model.CtrfReport
import io.ralraro.reporter.model.CtrfTest
import io.ralraro.reporter.model.CtrfTestState
import io.ralraro.reporter.model.Results
import io.ralraro.reporter.model.Summary
import io.ralraro.reporter.model.Tool
import io.ralraro.test.TestResultRecord
import java.io.File
import java.time.Instant
import java.util.UUID

object CtrfReportWriter {
    fun writeReport(
        records: List<TestResultRecord>,
        outputFilePath: String,
        apiCoverageStartTime: Long,
        apiCoverageEndTime: Long,
        overallApiCoveragePercent: Int
    ) {
        // toolName stays "Ralraro", and toolVersion and reportName stay null, because only these
        // four arguments are passed.
        val report = buildReport(
            records,
            startTime = apiCoverageStartTime,
            stopTime = apiCoverageEndTime,
            apiCoveragePercent = overallApiCoveragePercent
        )

        // parentFile is null for a bare file name, so no directory is created in that case.
        // writeText replaces any existing file.
        File(outputFilePath).apply {
            parentFile?.mkdirs()
        }.writeText(ObjectMapper().writeValueAsString(report))
    }

    private fun buildReport(
        records: List<TestResultRecord>,
        toolName: String = "Ralraro",
        toolVersion: String? = null,
        reportName: String? = null,
        startTime: Long = Instant.now().toEpochMilli(),
        stopTime: Long = Instant.now().toEpochMilli(),
        apiCoveragePercent: Int = 0
    ): CtrfReport {
        val tests = records.map { record ->
            CtrfTest(
                name = buildTestName(record),
                status = toCtrfTestStatus(record.result, record.isWip),
                duration = record.duration,
                suite = record.specification,
                message = resolveMessage(record),
                rawStatus = record.result.toString(),
                tags = buildTags(record),
                type = "contractTest",
                extra = buildExtra(record)
            )
        }
        // Counting from the mapped tests keeps the summary consistent with each test's own status.
        val summary = buildSummary(tests, startTime, stopTime)
        val tool = Tool(
            name = toolName,
            version = toolVersion
        )
        val results = Results(
            tool,
            summary,
            tests,
            extractEnvironment(records.firstOrNull(), reportName),
            mapOf("apiCoverage" to "$apiCoveragePercent%")
        )
        return CtrfReport(
            results = results,
            reportId = UUID.randomUUID().toString(),
            timestamp = Instant.ofEpochMilli(startTime).toString(),
            generatedBy = toolName
        )
    }

    private fun buildTestName(record: TestResultRecord): String {
        // Falls back when there is no scenario or its description is blank. For example, GET /pets
        // expecting 200 gives "GET /pets (200)", or "WIP: GET /pets -> 200" for a WIP record.
        return record.scenarioResult?.scenario?.testDescription()
            ?.takeIf { it.isNotBlank() }
            ?: run {
                if (record.isWip) {
                    "WIP: ${record.method.uppercase()} ${record.path} -> ${record.responseStatus}"
                } else {
                    "${record.method.uppercase()} ${record.path} (${record.responseStatus})"
                }
            }
    }

    private fun toCtrfTestStatus(result: TestResult, isWip: Boolean): CtrfTestState {
        // With no else branch, this when expression must cover every TestResult value, so adding a
        // new value requires a branch here.
        return when (result) {
            TestResult.Success -> CtrfTestState.PASSED
            TestResult.NotCovered -> CtrfTestState.SKIPPED
            TestResult.Failed -> CtrfTestState.FAILED
            // Unimplemented work-in-progress tests are not reported as failures
            TestResult.NotImplemented -> if (isWip) CtrfTestState.OTHER else CtrfTestState.FAILED
            TestResult.Error,
            TestResult.MissingInSpec -> CtrfTestState.OTHER
        }
    }

    private fun resolveMessage(record: TestResultRecord): String? {
        val failed = record.result == TestResult.Failed
        // The mismatch case is checked first, so a failure expecting 200 but getting 500 yields
        // "Expected status 200, but got 500". Other failures only say "Scenario failure" or
        // "Unknown error".
        val hasStatusMismatch = record.actualResponseStatus != record.responseStatus
        return when {
            failed && hasStatusMismatch ->
                "Expected status ${record.responseStatus}, but got ${record.actualResponseStatus}"
            failed ->
                "Test failed: ${record.scenarioResult?.let { "Scenario failure" } ?: "Unknown error"}"
            // Reached only for records that did not fail.
            record.isWip -> "Work in progress test"
            else -> null
        }
    }

    private fun buildTags(record: TestResultRecord): List<String> {
        // For example, a non-WIP POST with application/json expecting 201 gives
        // ["content-type:application/json", "method:post", "status:201"].
        return buildList {
            if (record.isWip) add("wip")
            record.requestContentType?.let { add("content-type:$it") }
            add("method:${record.method.lowercase()}")
            add("status:${record.responseStatus}")
        }
    }

    private fun buildExtra(record: TestResultRecord): Map<String, Any> {
        // Optional keys are left out when their value is null. httpMethod keeps the original case,
        // unlike the lowercased tag.
        return buildMap {
            put("httpMethod", record.method)
            put("httpPath", record.path)
            record.requestContentType?.let { put("requestContentType", it) }
            put("expectedStatus", record.responseStatus)
            put("actualStatus", record.actualResponseStatus)
            record.sourceRepository?.let { put("sourceRepository", it) }
            record.sourceRepositoryBranch?.let { put("sourceBranch", it) }
            record.specification?.let { put("specification", it) }
            put("isWip", record.isWip)
        }
    }

    private fun buildSummary(
        tests: List<CtrfTest>,
        apiCoverageStartTime: Long,
        apiCoverageEndTime: Long
    ): Summary {
        val passed = tests.count { it.status == CtrfTestState.PASSED }
        val failed = tests.count { it.status == CtrfTestState.FAILED }
        val skipped = tests.count { it.status == CtrfTestState.SKIPPED }
        // No TestResult maps to PENDING in toCtrfTestStatus, so this is zero for tests built here.
        val pending = tests.count { it.status == CtrfTestState.PENDING }
        val other = tests.count { it.status == CtrfTestState.OTHER }
        // Counts distinct non-null specifications. A count of zero is reported as null.
        val suites = tests
            .mapNotNull { it.suite }
            .distinct()
            .size

        return Summary(
            tests = tests.size,
            passed = passed,
            failed = failed,
            skipped = skipped,
            pending = pending,
            other = other,
            suites = suites.takeIf { it > 0 },
            start = apiCoverageStartTime,
            stop = apiCoverageEndTime
        )
    }

    private fun extractEnvironment(sampleRecord: TestResultRecord?, reportName: String?): CtrfEnvironment? {
        // For example, a repository value ending in "/team/orders.git" gives the name "orders".
        return sampleRecord?.let {
            CtrfEnvironment(
                reportName = reportName,
                // Repository name is the last path segment of the repository, without a ".git" suffix
                repositoryName = it.sourceRepository?.substringAfterLast("/")?.removeSuffix(".git"),
                repositoryUrl = it.sourceRepository,
                branchName = it.sourceRepositoryBranch
            )
        }
    }
}

/*
 * Builds a CTRF report from test result records. Each record becomes a test with a fresh random id
 * and stays paired with its record, so later steps can regroup the tests by operation. The summary
 * counts statuses and distinct suites. Per-specification execution details match each suite to a
 * spec config by path suffix, group its tests by operation and ask the caller's coverage function
 * for each group. Environment data comes from the first record alone.
 */
package io.ralraro.reporter.internal.ctrf

import io.ralraro.reporter.ctrf.model.CtrfEnvironment
import io.ralraro.reporter.ctrf.model.CtrfReport
import io.ralraro.reporter.ctrf.model.CtrfSpecConfig
import io.ralraro.reporter.ctrf.model.CtrfTest
import io.ralraro.reporter.ctrf.model.CtrfTestResultRecord
import io.ralraro.reporter.ctrf.model.CtrfTestState
import io.ralraro.reporter.ctrf.model.ExecutionDetail
import io.ralraro.reporter.ctrf.model.ExecutionDetails
import io.ralraro.reporter.ctrf.model.Results
import io.ralraro.reporter.ctrf.model.Summary
import io.ralraro.reporter.ctrf.model.Tool
import io.ralraro.reporter.internal.dto.coverage.CoverageStatus
import io.ralraro.reporter.internal.dto.ctrf.CtrfOperation
import java.nio.file.Paths
import java.time.Instant
import java.util.UUID

object CtrfReportGenerator {
    /**
     * Each omitted time default reads the clock separately. The report timestamp is startTime
     * rendered as an ISO-8601 instant, not the moment of generation.
     */
    fun generate(
        records: List<CtrfTestResultRecord>,
        specConfigs: List<CtrfSpecConfig>,
        toolName: String = "Ralraro",
        toolVersion: String? = null,
        environmentName: String? = null,
        startTime: Long = Instant.now().toEpochMilli(),
        stopTime: Long = Instant.now().toEpochMilli(),
        extraFields: Map<String, Any> = emptyMap(),
        coverage: (List<CtrfTestResultRecord>) -> CoverageStatus,
    ): CtrfReport {
        // Conversion happens once and the result is reused, because every call of
        // toTestWithOperation draws new UUIDs; the ids listed under each operation must be the
        // same ones in the tests list.
        val testWithOperations = records.map(::toTestWithOperation)
        val summary = buildSummary(testWithOperations, startTime, stopTime, specConfigs, coverage)
        val tool = Tool(name = toolName, version = toolVersion)

        return CtrfReport(
            results = Results(
                tool = tool,
                summary = summary,
                tests = testWithOperations.map { it.test },
                environment = buildEnvironment(records.firstOrNull(), environmentName),
                extra = extraFields,
            ),
            reportUUID = UUID.randomUUID().toString(),
            timestamp = Instant.ofEpochMilli(startTime).toString(),
            generatedBy = toolName,
        )
    }

    /**
     * Keeps the built test next to its source record, so grouping by operation and coverage can
     * use record data after conversion.
     */
    private data class CtrfTestWithAPIOperation(
        val test: CtrfTest,
        val testResultRecord: CtrfTestResultRecord
    )

    private fun toTestWithOperation(record: CtrfTestResultRecord): CtrfTestWithAPIOperation {
        return CtrfTestWithAPIOperation(
            test = CtrfTest(
                id = UUID.randomUUID(),
                name = record.testName(),
                status = record.status(),
                duration = record.duration,
                suite = record.specification,
                message = record.testMessage(),
                rawStatus = record.rawStatus,
                type = record.testType,
                tags = record.tags(),
                extraFields = record.extraFields(),
            ),
            testResultRecord = record
        )
    }

    private fun buildSummary(
        results: List<CtrfTestWithAPIOperation>,
        startTime: Long,
        stopTime: Long,
        specConfigs: List<CtrfSpecConfig>,
        coverage: (List<CtrfTestResultRecord>) -> CoverageStatus,
    ): Summary {
        // The count is reported as null rather than 0 when no test has a suite.
        val specsCount = results.mapNotNull { it.test.suite }.distinct().size
        return Summary(
            tests = results.size,
            passed = results.count { it.test.status == CtrfTestState.PASSED },
            failed = results.count { it.test.status == CtrfTestState.FAILED },
            skipped = results.count { it.test.status == CtrfTestState.SKIPPED },
            pending = results.count { it.test.status == CtrfTestState.PENDING },
            other = results.count { it.test.status == CtrfTestState.OTHER },
            start = startTime,
            stop = stopTime,
            suites = specsCount.takeIf { it > 0 },
            extra = ExecutionDetails(buildExecutionDetails(results, specConfigs, coverage)),
        )
    }

    private fun buildExecutionDetails(
        results: List<CtrfTestWithAPIOperation>,
        specConfigs: List<CtrfSpecConfig>,
        coverage: (List<CtrfTestResultRecord>) -> CoverageStatus,
    ): List<ExecutionDetail> {
        // Tests without a suite are still counted in the summary but get no execution detail.
        return results
            .filter { it.test.suite != null }
            .groupBy { it.test.suite }
            .map { (suite, tests) ->
                val config = specConfigs.find { c -> suite?.let { Paths.get(it).normalize().endsWith(Paths.get(c.specification).normalize()) } == true }
                    ?: throw Exception("No spec config found for the specification: '${suite}'")
                ExecutionDetail.from(
                    spec = config,
                    operations = buildOperations(tests, coverage)
                )
            }
    }

    private fun buildOperations(
        results: List<CtrfTestWithAPIOperation>,
        coverage: (List<CtrfTestResultRecord>) -> CoverageStatus,
    ): List<CtrfOperation> {
        // Operations are grouped within one suite only, so the same operation under two suites
        // yields separate entries. The coverage function runs once per operation group.
        return results.groupBy { it.testResultRecord.operation }.flatMap { (operation, operationResults) ->
            val testIds = operationResults.map { it.test.id }.toSet()
            val testResults = operationResults.map { it.testResultRecord }
            CtrfOperation.from(operation, testIds, coverage(testResults))
        }
    }

    /**
     * With no records there is no environment, even when environmentName is given.
     */
    private fun buildEnvironment(record: CtrfTestResultRecord?, environmentName: String?): CtrfEnvironment? {
        record ?: return null
        return CtrfEnvironment(
            appName = environmentName,
            repositoryName = record.repository?.substringAfterLast("/")?.removeSuffix(".git"),
            repositoryUrl = record.repository,
            branchName = record.branch,
        )
    }
}

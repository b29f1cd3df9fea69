/*
 * Turns test result records into a CTRF report. Both buildReport overloads first pair each record
 * with the CtrfTest it converts to. They differ only in how the per-spec execution details are
 * formed. One filters the supplied coverage operations by matching spec config and picks their
 * tests by record membership. The other groups matching records by the operations they list and
 * asks the caller's coverageStatus function for each group's status. createReport then counts
 * outcomes into the summary, takes the environment from the first record, and stamps a random
 * report id and the start time.
 */
package io.ralraro.reporter.internal.ctrfbuilder

import io.ralraro.reporter.ctrf.model.CoverageReportOperation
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
import io.ralraro.reporter.internal.dto.operation.APIOperation
import java.io.File
import java.time.Instant
import java.util.UUID

object CtrfReportBuilder {
    fun buildReport(
        records: List<CtrfTestResultRecord>,
        operations: List<CoverageReportOperation<out APIOperation, out CtrfTestResultRecord>>,
        specs: List<CtrfSpecConfig>,
        toolName: String = "Ralraro",
        toolVersion: String? = null,
        environmentName: String? = null,
        startTime: Long = Instant.now().toEpochMilli(),
        endTime: Long = Instant.now().toEpochMilli(),
        extra: Map<String, Any> = emptyMap()
    ): CtrfReport {
        val recordWithTests = records.toTestWithRecords()
        return createReport(
            recordWithTests,
            buildCoverageExecutionDetails(operations, specs, recordWithTests),
            toolName, toolVersion, environmentName, startTime, endTime, extra
        )
    }

    fun buildReport(
        records: List<CtrfTestResultRecord>,
        specs: List<CtrfSpecConfig>,
        toolName: String = "Ralraro",
        toolVersion: String? = null,
        environmentName: String? = null,
        startTime: Long = Instant.now().toEpochMilli(),
        endTime: Long = Instant.now().toEpochMilli(),
        extra: Map<String, Any> = emptyMap(),
        coverageStatus: (List<CtrfTestResultRecord>) -> CoverageStatus
    ): CtrfReport {
        val recordsWithTests = records.toTestWithRecords()
        return createReport(
            recordsWithTests, buildExecutionDetails(recordsWithTests, specs, coverageStatus),
            toolName, toolVersion, environmentName, startTime, endTime, extra
        )
    }

    /**
     * Keeps the converted test beside its source record, so summary counts and suite matching read
     * the test while operation grouping and environment read the record.
     */
    data class CtrfTestWithTestResultRecord(
        val test: CtrfTest,
        val testResultRecord: CtrfTestResultRecord
    )

    private fun List<CtrfTestResultRecord>.toTestWithRecords(): List<CtrfTestWithTestResultRecord> {
        return this.map { record -> CtrfTestWithTestResultRecord(record.toCtrfTest(), record) }
    }

    private fun createReport(
        records: List<CtrfTestWithTestResultRecord>,
        executionDetails: List<ExecutionDetail>,
        toolName: String,
        toolVersion: String?,
        environmentName: String?,
        startTime: Long,
        endTime: Long,
        extra: Map<String, Any>
    ): CtrfReport {
        val summary = computeSummary(records, startTime, endTime, executionDetails)
        val tool = Tool(name = toolName, version = toolVersion)
        // Environment data comes only from the first record, so an empty record list gives a null
        // environment even when environmentName is given.
        val environment = buildEnvironment(records.firstOrNull()?.testResultRecord, environmentName)
        val results = Results(
            tool = tool,
            summary = summary,
            tests = records.map { it.test },
            environment = environment,
            extra = extra
        )
        // Every call yields a new random reportId, so two reports built from the same input differ
        // in id; timestamp is startTime rendered as an ISO-8601 UTC instant.
        return CtrfReport(
            results = results,
            reportId = UUID.randomUUID().toString(),
            timestamp = Instant.ofEpochMilli(startTime).toString(),
            generatedBy = toolName
        )
    }

    private fun computeSummary(
        records: List<CtrfTestWithTestResultRecord>,
        startTime: Long,
        endTime: Long,
        executionDetails: List<ExecutionDetail>
    ): Summary {
        val tests = records.size
        val passed = records.count { it.test.status == CtrfTestState.PASSED }
        val failed = records.count { it.test.status == CtrfTestState.FAILED }
        val skipped = records.count { it.test.status == CtrfTestState.SKIPPED }
        val pending = records.count { it.test.status == CtrfTestState.PENDING }
        val other = records.count { it.test.status == CtrfTestState.OTHER }

        // Counts distinct non-null suite values; a count of zero becomes null rather than 0.
        val suites = records.mapNotNull { it.test.suite }.distinct().size

        return Summary(
            tests = tests,
            passed = passed,
            failed = failed,
            skipped = skipped,
            pending = pending,
            other = other,
            start = startTime,
            stop = endTime,
            suites = if (suites > 0) suites else null,
            execution = ExecutionDetails(executionDetails)
        )
    }

    fun buildExecutionDetails(
        records: List<CtrfTestWithTestResultRecord>,
        specs: List<CtrfSpecConfig>,
        coverageStatus: (List<CtrfTestResultRecord>) -> CoverageStatus
    ): List<ExecutionDetail> {
        // Duplicate specs collapse through CtrfSpecConfig equality, and records with a null suite
        // match no spec. For example, suite api/orders.yaml matches spec /repo/api/orders.yaml,
        // because the absolute path ends with the relative one.
        return specs.distinct().map { spec ->
            val matchingRecords = records.filter {
                it.test.suite?.let(::File)?.matchesSpecPath(File(spec.specification)) == true
            }
            ExecutionDetail.from(spec, buildOperations(matchingRecords, coverageStatus, spec.protocol))
        }
    }

    fun buildCoverageExecutionDetails(
        operations: List<CoverageReportOperation<out APIOperation, out CtrfTestResultRecord>>,
        specs: List<CtrfSpecConfig>,
        records: List<CtrfTestWithTestResultRecord>
    ): List<ExecutionDetail> {
        // An operation belongs to a spec only when protocol, spec type and path all match. Its
        // tests are the records whose testResultRecord is contained in op.tests.
        return specs.distinct().map { spec ->
            val operationDetails = operations.filter { it.specConfig.isSameSpec(spec) }.map { op ->
                CtrfOperation.from(op, op.selectTestsFor(records))
            }
            ExecutionDetail.from(spec, operationDetails)
        }
    }

    private fun buildOperations(
        records: List<CtrfTestWithTestResultRecord>,
        coverageStatus: (List<CtrfTestResultRecord>) -> CoverageStatus,
        protocol: String
    ): List<CtrfOperation> {
        // The LinkedHashMap keeps operations in first-seen order; only operations whose protocol
        // key equals the spec's protocol are grouped, and a record listing the same operation
        // twice is added to that group twice.
        val ctrfOperations = linkedMapOf<APIOperation, MutableList<CtrfTestWithTestResultRecord>>()
        for (record in records) {
            val operations = record.testResultRecord.operations.filter { it.protocol.key == protocol }
            for (operation in operations) {
                ctrfOperations.getOrPut(operation) { mutableListOf() }.add(record)
            }
        }
        return ctrfOperations.map { (operation, operationRecords) ->
            CtrfOperation.from(operation, operationRecords, coverageStatus(operationRecords.map { it.testResultRecord }))
        }
    }

    private fun buildEnvironment(
        record: CtrfTestResultRecord?,
        environmentName: String?
    ): CtrfEnvironment? {
        if (record == null) return null
        val repo = record.repository
        // Takes the last slash-separated segment and drops a trailing .git, so org/shop.git gives
        // shop; a value with no slash is used whole.
        val repoName = repo?.substringAfterLast("/")?.removeSuffix(".git")
        return CtrfEnvironment(
            name = environmentName,
            repoName = repoName,
            repoUrl = repo,
            branchName = record.branch
        )
    }

    // Relative paths match when one path ends with the other.
    fun File.matchesSpecPath(other: File): Boolean {
        // Normalizing first makes a/./b.yaml equal a/b.yaml. Path.endsWith compares whole name
        // components, so orders.yaml never matches myorders.yaml.
        val thisPath = this.toPath().normalize()
        val otherPath = other.toPath().normalize()

        if (thisPath == otherPath) return true

        return when {
            // Two absolute paths match only when they resolve to the same file, never by suffix
            // alone.
            this.isAbsolute && other.isAbsolute -> this.isSameFile(other)
            // Here the relative path must be a trailing run of the absolute path's components,
            // e.g. /repo/api/a.yaml matches api/a.yaml but not pi/a.yaml.
            this.isAbsolute && !other.isAbsolute -> thisPath.endsWith(otherPath)
            !this.isAbsolute && other.isAbsolute -> otherPath.endsWith(thisPath)
            else -> thisPath.endsWith(otherPath) || otherPath.endsWith(thisPath)
        }
    }

    private fun File.isSameFile(other: File): Boolean {
        return try {
            // toRealPath follows links but throws for a path that does not exist; the fallback
            // then compares canonical files instead.
            this.toPath().toRealPath() == other.toPath().toRealPath()
        } catch (e: Exception) {
            this.canonicalFile == other.canonicalFile
        }
    }

    private fun CoverageReportOperation<out APIOperation, out CtrfTestResultRecord>.selectTestsFor(
        records: List<CtrfTestWithTestResultRecord>
    ): List<CtrfTestWithTestResultRecord> {
        return records.filter { this.tests.contains(it.testResultRecord) }
    }

    private fun CtrfSpecConfig.isSameSpec(other: CtrfSpecConfig): Boolean {
        return this.protocol == other.protocol && this.specType == other.specType
                && File(this.specification).matchesSpecPath(File(other.specification))
    }

}

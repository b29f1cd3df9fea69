/*
 * Records the outcome of one HTTP contract test and exposes it through the CTRF test-record
 * contract: its name, message, tags, metadata and the single OpenAPI operation it covers. The
 * companion folds the records of an operation into one coverage status.
 */
package io.ralraro.test

import io.ralraro.reporter.ctrf.model.CtrfTestMetadata
import io.ralraro.reporter.ctrf.model.CtrfTestResultRecord
import io.ralraro.reporter.internal.dto.coverage.CoverageStatus
import io.ralraro.reporter.internal.dto.operation.APIOperation
import io.ralraro.reporter.model.OpenAPIOperation
import io.ralraro.reporter.model.SpecType
import io.ralraro.reporter.model.TestResult

data class TestResultRecord(
    val path: String,
    val method: String,
    val responseStatus: Int,
    override val result: TestResult,
    val actualResponseStatus: Int = responseStatus,
    val requestContentType: String? = null,
    override val specification: String? = null,
    override val duration: Long = 0,
    override val isWip: Boolean = false,
    override val repository: String? = null,
    override val branch: String? = null,
    val requestTime: Long = System.currentTimeMillis(),
) : CtrfTestResultRecord {
    override val rawStatus: String get() = result.toString()
    override val testType: String get() = "ContractTest"
    override val specType: SpecType get() = SpecType.OPENAPI
    /**
     * The method is upper-cased, and a missing content type becomes an empty string.
     */
    override val operations: Set<APIOperation>
        get() = setOf(OpenAPIOperation(path, method.uppercase(), requestContentType ?: "", responseStatus))

    override fun testName(): String = "${method.uppercase()} $path -> $responseStatus"

    /**
     * Only a failed test whose statuses differ names both, e.g. "Expected status 200, but got
     * 500"; every other case gives the result's text.
     */
    override fun testMessage(): String = when {
        result == TestResult.Failed && actualResponseStatus != responseStatus ->
            "Expected status $responseStatus, but got $actualResponseStatus"
        else -> result.toString()
    }

    /**
     * Null entries drop out; for example, a non-wip "get" with no content type and status 200
     * gives ["method:get", "status:200"].
     */
    override fun tags(): List<String> = listOfNotNull(
        "wip".takeIf { isWip },
        requestContentType?.let { "content-type:$it" },
        "method:${method.lowercase()}",
        "status:$responseStatus",
    )

    override fun extraFields(): CtrfTestMetadata =
        CtrfTestMetadata(valid = result != TestResult.Failed, wip = isWip, input = "${method.uppercase()} $path", inputTime = requestTime)

    companion object {
        fun getCoverageStatus(records: List<TestResultRecord>): CoverageStatus {
            val results = records.map { it.result }
            // The order decides the result: any MissingInSpec wins first, then all-NotCovered,
            // then any NotImplemented. For example, [NotCovered, NotImplemented] gives
            // NOT_IMPLEMENTED. An empty list gives NOT_COVERED, because all is true when there are
            // no elements.
            return when {
                TestResult.MissingInSpec in results -> CoverageStatus.MISSING_IN_SPEC
                results.all { it == TestResult.NotCovered } -> CoverageStatus.NOT_COVERED
                TestResult.NotImplemented in results -> CoverageStatus.NOT_IMPLEMENTED
                else -> CoverageStatus.COVERED
            }
        }
    }
}

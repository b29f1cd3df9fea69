/*
 * Describes one test outcome in the terms a CTRF report needs and turns it into a CtrfTest.
 * Implementers supply the raw fields plus name, message, tags and metadata. The interface derives
 * protocols and state, then assembles everything in toCtrfTest.
 */
package io.ralraro.reporter.ctrf.model

import io.ralraro.license.core.RalraroProtocol
import io.ralraro.reporter.internal.dto.operation.APIOperation
import io.ralraro.reporter.model.SpecType
import io.ralraro.reporter.model.TestResult
import java.util.UUID

interface CtrfTestResultRecord {
    val duration: Long
    val specification: String?
    val rawStatus: String?
    val testType: String

    val result: TestResult
    val isWip: Boolean
    val repository: String?
    val branch: String?
    val specType: SpecType
    val operations: Set<APIOperation>

    fun testName(): String
    fun testMessage(): String
    fun tags(): List<String>
    fun extraFields(): CtrfTestMetadata

    /**
     * Yields one protocol per operation, so the list repeats a protocol when several operations
     * share it.
     */
    fun protocols(): List<RalraroProtocol> = operations.map { it.protocol }

    /**
     * Success maps to passed, NotCovered to skipped and every other result to failed, so pending
     * and other never come from here.
     */
    fun status(): CtrfTestState = when (result) {
        TestResult.Success -> CtrfTestState.PASSED
        TestResult.NotCovered -> CtrfTestState.SKIPPED
        TestResult.Failed, TestResult.NotImplemented, TestResult.Error, TestResult.MissingInSpec -> CtrfTestState.FAILED
    }

    /**
     * Each call makes a fresh random UUID, so converting the same record twice gives two different
     * ids.
     */
    fun toCtrfTest(): CtrfTest {
        return CtrfTest(
            name = testName(),
            status = status(),
            duration = duration,
            suite = specification,
            message = testMessage(),
            rawStatus = rawStatus,
            type = testType,
            tags = tags(),
            extraFields = extraFields(),
            id = UUID.randomUUID()
        )
    }
}

/*
 * Defines what a test record exposes for CTRF reporting, and maps its TestResult to a CTRF state
 * by default.
 */
package io.ralraro.reporter.ctrf.model

import io.ralraro.reporter.internal.dto.spec.operation.APIOperation
import io.ralraro.reporter.model.TestResult

interface CtrfTestResultRecord {
    val duration: Long
    val specification: String?
    val rawStatus: String?
    val testType: String
    val result: TestResult
    val isWip: Boolean
    val repository: String?
    val branch: String?
    val operation: APIOperation

    fun testName(): String

    fun testMessage(): String

    fun tags(): List<String>

    fun extraFields(): CtrfTestMetadata

    /**
     * The when has no else, so any new TestResult value needs a branch here; Error and
     * MissingInSpec both give OTHER, and NotImplemented gives OTHER only when isWip is true, else
     * FAILED.
     */
    fun status(): CtrfTestState {
        return when (result) {
            TestResult.Success -> CtrfTestState.PASSED
            TestResult.Failed -> CtrfTestState.FAILED
            TestResult.Error -> CtrfTestState.OTHER
            TestResult.NotCovered -> CtrfTestState.SKIPPED
            TestResult.MissingInSpec -> CtrfTestState.OTHER
            TestResult.NotImplemented -> if (isWip) CtrfTestState.OTHER else CtrfTestState.FAILED
        }
    }
}

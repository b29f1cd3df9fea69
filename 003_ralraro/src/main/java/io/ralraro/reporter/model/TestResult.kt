/*
 * Enumerates the outcome categories that can be recorded for a test result.
 */
package io.ralraro.reporter.model

enum class TestResult {
    Success,
    Error,
    Failed,
    NotImplemented,
    MissingInSpec,
    NotCovered
}

/*
 * Enumerates an operation's coverage outcomes and its omission state.
 */
package io.ralraro.reporter.internal.dto.coverage

enum class CoverageStatus { COVERED, NOT_COVERED, NOT_IMPLEMENTED, MISSING_IN_SPEC }

enum class OmittedStatus { NONE }

/*
 * Enumerates the specification kinds a test record can report.
 */
package io.ralraro.reporter.model

enum class SpecType { OPENAPI, ASYNCAPI }

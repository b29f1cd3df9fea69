package io.ralraro.reporter.model

import io.ralraro.reporter.internal.dto.spec.operation.APIOperation

/**
 * One operation identified by path, method, content type and response code; data class gives value
 * equality.
 */
data class OpenAPIOperation(
    val path: String,
    val method: String,
    val contentType: String,
    val responseCode: Int
) : APIOperation

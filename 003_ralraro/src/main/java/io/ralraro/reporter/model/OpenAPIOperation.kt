/*
 * Identifies one API operation by path, method, request content type and response code; the
 * response content type is optional.
 */
package io.ralraro.reporter.model

import io.ralraro.reporter.internal.dto.operation.APIOperation

data class OpenAPIOperation(
    val path: String,
    val method: String,
    val contentType: String,
    val responseCode: Int,
    val responseContentType: String? = null,
) : APIOperation

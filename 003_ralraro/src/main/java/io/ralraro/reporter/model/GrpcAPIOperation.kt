/*
 * Data class naming a gRPC call by package, service and rpc, keeping the response status as text.
 */
package io.ralraro.reporter.model

import io.ralraro.reporter.internal.dto.operation.APIOperation

data class GrpcAPIOperation(
    val packageName: String,
    val service: String,
    val rpc: String,
    val responseStatus: String,
) : APIOperation

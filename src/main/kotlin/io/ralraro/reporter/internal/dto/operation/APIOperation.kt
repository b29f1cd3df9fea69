/*
 * Gives each API operation a protocol chosen by its concrete type: OpenAPI maps to HTTP, AsyncAPI
 * to KAFKA, GraphQL to GRAPHQL and gRPC to GRPC. Any other implementation that does not override
 * the getter throws when protocol is read.
 */
package io.ralraro.reporter.internal.dto.operation

import io.ralraro.license.core.RalraroProtocol
import io.ralraro.reporter.model.AsyncAPIOperation
import io.ralraro.reporter.model.GraphQLAPIOperation
import io.ralraro.reporter.model.GrpcAPIOperation
import io.ralraro.reporter.model.OpenAPIOperation

interface APIOperation {
    val protocol: RalraroProtocol
        get() = when (this) {
            is OpenAPIOperation -> RalraroProtocol.HTTP
            is AsyncAPIOperation -> RalraroProtocol.KAFKA
            is GraphQLAPIOperation -> RalraroProtocol.GRAPHQL
            is GrpcAPIOperation -> RalraroProtocol.GRPC
            else -> throw IllegalArgumentException("Unknown operation type ${this::class.simpleName}")
        }
}

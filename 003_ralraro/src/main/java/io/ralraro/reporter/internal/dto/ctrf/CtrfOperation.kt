/*
 * Defines the common shape of CTRF operation records, which is a set of test ids plus a coverage
 * status. It also turns a spec API operation into those records. When reading, Jackson picks the
 * concrete subtype from the property names present in the JSON, so the four subtypes need field
 * sets that tell them apart. The factory branches on the runtime type of the operation and always
 * returns a list.
 */
package io.ralraro.reporter.internal.dto.ctrf

import com.fasterxml.jackson.annotation.JsonSubTypes
import com.fasterxml.jackson.annotation.JsonTypeInfo

import io.ralraro.reporter.ctrf.model.operation.AsyncAPICtrfOperation
import io.ralraro.reporter.ctrf.model.operation.GraphQLCtrfOperation
import io.ralraro.reporter.ctrf.model.operation.GrpcCtrfOperation
import io.ralraro.reporter.ctrf.model.operation.OpenAPICtrfOperation
import io.ralraro.reporter.internal.dto.coverage.CoverageStatus
import io.ralraro.reporter.internal.dto.spec.operation.APIOperation
import io.ralraro.reporter.model.AsyncAPIOperation
import io.ralraro.reporter.model.GraphQLAPIOperation
import io.ralraro.reporter.model.GrpcAPIOperation
import io.ralraro.reporter.model.OpenAPIOperation

import java.util.UUID

/**
 * Deduction writes no type field, and an input that matches several subtypes, or none, fails to
 * deserialize.
 */
@JsonTypeInfo(
    use = JsonTypeInfo.Id.DEDUCTION,
)
/**
 * Only the types listed here are candidates for deduction.
 */
@JsonSubTypes(
    JsonSubTypes.Type(value = OpenAPICtrfOperation::class),
    JsonSubTypes.Type(value = AsyncAPICtrfOperation::class),
    JsonSubTypes.Type(value = GraphQLCtrfOperation::class),
    JsonSubTypes.Type(value = GrpcCtrfOperation::class),
)
interface CtrfOperation {
    val testIds: Set<UUID>
    /**
     * This is nullable in the interface, although from always receives a non-null status.
     */
    val coverageStatus: CoverageStatus?

    companion object {
        // AsyncAPI conversion already returns a list, possibly of several records. Each other kind
        // is wrapped in a one-element list, and any other type throws IllegalArgumentException.
        fun from(
            apiOperation: APIOperation,
            testIds: Set<UUID>,
            coverageStatus: CoverageStatus,
        ): List<CtrfOperation> =
            when (apiOperation) {
                is OpenAPIOperation -> listOf(OpenAPICtrfOperation.from(apiOperation, testIds, coverageStatus))
                is AsyncAPIOperation -> AsyncAPICtrfOperation.from(apiOperation, testIds, coverageStatus)
                is GraphQLAPIOperation -> listOf(GraphQLCtrfOperation.from(apiOperation, testIds, coverageStatus))
                is GrpcAPIOperation -> listOf(GrpcCtrfOperation.from(apiOperation, testIds, coverageStatus))
                else -> throw IllegalArgumentException("Unknown operation type. Only OpenAPI and ASYNCAPI CTRF operations are supported")
            }
    }
}

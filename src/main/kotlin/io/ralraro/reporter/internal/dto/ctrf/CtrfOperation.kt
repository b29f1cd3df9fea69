/*
 * Defines the common view of a reported operation (its test ids, coverage status and omission
 * status). Its companion offers two factories that dispatch on the concrete operation type to the
 * matching OpenAPI, AsyncAPI, GraphQL or gRPC builder. One factory unwraps the operation from a
 * coverage-report entry and passes the entry on as well. The other takes a bare operation together
 * with a coverage status that the caller has already chosen. In both factories, any other
 * implementation of APIOperation throws IllegalArgumentException naming its class.
 */
package io.ralraro.reporter.internal.dto.ctrf

import io.ralraro.reporter.ctrf.model.CoverageReportOperation
import io.ralraro.reporter.ctrf.model.CtrfTestResultRecord
import io.ralraro.reporter.ctrf.model.operation.AsyncAPICtrfOperation
import io.ralraro.reporter.ctrf.model.operation.GraphQLCtrfOperation
import io.ralraro.reporter.ctrf.model.operation.GrpcCtrfOperation
import io.ralraro.reporter.ctrf.model.operation.OpenAPICtrfOperation
import io.ralraro.reporter.internal.ctrfbuilder.CtrfReportBuilder.CtrfTestWithTestResultRecord
import io.ralraro.reporter.internal.dto.coverage.CoverageStatus
import io.ralraro.reporter.internal.dto.coverage.OmittedStatus
import io.ralraro.reporter.internal.dto.operation.APIOperation
import io.ralraro.reporter.model.AsyncAPIOperation
import io.ralraro.reporter.model.GraphQLAPIOperation
import io.ralraro.reporter.model.GrpcAPIOperation
import io.ralraro.reporter.model.OpenAPIOperation
import java.util.UUID

interface CtrfOperation {
    val testIds: Set<UUID>
    val coverageStatus: CoverageStatus?
    val omittedStatus: OmittedStatus?

    companion object {
        // The builder receives the whole entry next to its unwrapped operation, together with
        // every test record given.
        fun from(
            op: CoverageReportOperation<out APIOperation, out CtrfTestResultRecord>,
            tests: List<CtrfTestWithTestResultRecord>,
        ): CtrfOperation = when (val operation = op.operation) {
            is OpenAPIOperation -> OpenAPICtrfOperation.from(operation, op, tests)
            is AsyncAPIOperation -> AsyncAPICtrfOperation.from(operation, op, tests)
            is GraphQLAPIOperation -> GraphQLCtrfOperation.from(operation, op, tests)
            is GrpcAPIOperation -> GrpcCtrfOperation.from(operation, op, tests)
            else -> throw IllegalArgumentException("Unknown operation type ${operation::class.simpleName}")
        }

        // The caller fixes the coverage status here, instead of it coming from a report entry.
        fun from(operation: APIOperation, tests: List<CtrfTestWithTestResultRecord>, coverageStatus: CoverageStatus): CtrfOperation =
            when (operation) {
                is OpenAPIOperation -> OpenAPICtrfOperation.from(operation, tests, coverageStatus)
                is AsyncAPIOperation -> AsyncAPICtrfOperation.from(operation, tests, coverageStatus)
                is GraphQLAPIOperation -> GraphQLCtrfOperation.from(operation, tests, coverageStatus)
                is GrpcAPIOperation -> GrpcCtrfOperation.from(operation, tests, coverageStatus)
                else -> throw IllegalArgumentException("Unknown operation type ${operation::class.simpleName}")
            }
    }
}

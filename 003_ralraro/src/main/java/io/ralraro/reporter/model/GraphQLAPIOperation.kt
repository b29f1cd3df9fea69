/*
 * Data class naming a GraphQL operation by type and name, with an integer response code.
 */
package io.ralraro.reporter.model

import io.ralraro.reporter.internal.dto.operation.APIOperation

data class GraphQLAPIOperation(
    val operationType: String,
    val operationName: String,
    val responseCode: Int,
) : APIOperation

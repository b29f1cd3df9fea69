/*
 * Data class for an AsyncAPI operation; equality compares all five fields, and both reply fields
 * may be null.
 */
package io.ralraro.reporter.model

import io.ralraro.reporter.internal.dto.operation.APIOperation

data class AsyncAPIOperation(
    val action: String,
    val channel: String,
    val operation: String,
    val replyChannel: String?,
    val replyAction: String?,
) : APIOperation

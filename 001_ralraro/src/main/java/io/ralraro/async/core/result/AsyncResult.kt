/*
 * Holds the outcome of one async exchange: an optional result for the sent message, an optional
 * result for its reply, the matched operation exchange and the duration. toResult folds both sides
 * into one core Result. On failure it first resolves each message against its operation's message
 * pattern, then reports only the failing sides.
 */
package io.ralraro.async.core.result

import io.ralraro.async.core.constants.newLine
import io.ralraro.async.core.model.message.ResolvedMessage
import io.ralraro.async.core.result.operation.OperationExchange
import io.ralraro.core.Result

data class AsyncResult(
    val actualMessageResult: MessageResult? = null,
    val actualReplyMessageResult: MessageResult? = null,
    val operationExchange: OperationExchange?,
    val duration: Long
) {
    val actualMessage: ResolvedMessage? = actualMessageResult?.message
    val replyMessage: ResolvedMessage? = actualReplyMessageResult?.message

    /**
     * Absent sides are skipped, and the set keeps one entry when both sides use the same protocol.
     */
    fun protocols(): Set<String> = setOfNotNull(
        actualMessageResult?.protocol?.value, actualReplyMessageResult?.protocol?.value
    )

    fun operationId(): String? = operationExchange?.operation()?.operationId

    // A missing message result counts as a success
    fun isSuccess(): Boolean =
        actualMessageResult?.isSuccess() ?: true && actualReplyMessageResult?.isSuccess() ?: true

    /**
     * Each failing side is written with a trailing newLine, so the string is empty when both sides
     * succeed or are missing.
     */
    fun toReportString() = buildString {
        actualMessageResult?.let {
            if (!it.isSuccess()) append(it.reportString() + newLine)
        }

        actualReplyMessageResult?.let {
            if (!it.isSuccess()) append(it.reportString() + newLine)
        }
    }

    /**
     * Without an exchange the result is returned unchanged. When replyOperation() is null, the
     * reply result is dropped from the copy rather than kept.
     */
    fun resolve(): AsyncResult {
        if (operationExchange == null) return this
        val requestOperation = operationExchange.requestOperation()
        val replyOperation = operationExchange.replyOperation()

        return AsyncResult(
            actualMessageResult?.resolveWith(requestOperation.messagePattern),
            replyOperation?.messagePattern
                ?.let { actualReplyMessageResult?.resolveWith(it) },
            operationExchange,
            duration,
        )
    }

    fun toResult(): Result =
        if (isSuccess()) Result.Success()
        else Result.Failure(resolve().toReportString())
}

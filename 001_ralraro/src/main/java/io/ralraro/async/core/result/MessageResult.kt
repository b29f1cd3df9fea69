/*
 * Pairs a possibly absent resolved message with its core Result and protocol. Success and report
 * text come straight from the Result. resolveWith and create re-resolve the message against a
 * message pattern, and the result and protocol stay unchanged.
 */
package io.ralraro.async.core.result

import io.ralraro.async.core.constants.AsyncProtocol
import io.ralraro.async.core.model.message.MessagePattern
import io.ralraro.async.core.model.message.ResolvedMessage
import io.ralraro.core.Result

data class MessageResult(
    val message: ResolvedMessage?,
    val result: Result,
    val protocol: AsyncProtocol
) {
    fun reportString(): String = result.reportString()

    /**
     * A null message stays null, so only the Result carries information in that case.
     */
    fun resolveWith(pattern: MessagePattern): MessageResult =
        copy(message = message?.resolve(pattern))

    fun isSuccess(): Boolean = result.isSuccess()

    companion object {
        fun create(
            message: ResolvedMessage?,
            result: Result,
            protocol: AsyncProtocol,
            exampleType: MessagePattern? = null
        ): MessageResult {
            // With no exampleType the message is kept as given.
            val resolvedMessage = if (exampleType == null) message else message?.resolve(exampleType)
            return MessageResult(resolvedMessage, result, protocol)
        }
    }
}

/*
 * Describes one async operation: its action, channel and message pattern, with an optional example
 * and trigger settings. Most methods read straight through to the message pattern. resolve builds
 * a concrete message for the channel from the resolver, the attached example and any given value.
 */
package io.ralraro.async.core.result.operation

import io.ralraro.async.core.model.message.Example
import io.ralraro.async.core.model.message.ExchangeKind
import io.ralraro.async.core.model.message.MessagePattern
import io.ralraro.async.core.model.message.ResolvedMessage
import io.ralraro.async.core.model.pattern.example.ExamplePattern
import io.ralraro.async.core.model.spec.Trigger
import io.ralraro.async.core.model.spec.channel.Channel
import io.ralraro.core.Resolver
import io.ralraro.core.pattern.Pattern
import io.ralraro.core.value.Value

data class Operation(
    val name: String,
    val action: Action,
    val channel: Channel,
    val messagePattern: MessagePattern,
    val messageExample: Example? = null,
    val operationId: String = "",
    val sideEffectCheck: Trigger? = null,
    val ralraroTrigger: Trigger? = null
) {
    /**
     * Read once from the channel when the operation is built.
     */
    val channelName: String =
        channel.channelName

    /**
     * Searches the pattern's examples by name, independent of the messageExample field.
     */
    fun findMessageExample(exampleName: String): Example? =
        messagePattern.findExample(exampleName)

    // Example-backed patterns attach their pattern to the resolved message
    fun resolve(resolver: Resolver, message: Value? = null): ResolvedMessage {
        val resolvedMessage =
            messagePattern.resolve(resolver, channelName, messageExample, message)
        if (messagePattern.hasExamplePattern) {
            // hasExamplePattern is relied on to mean requestPattern is an ExamplePattern;
            // otherwise this cast throws ClassCastException.
            return resolvedMessage.withPattern(messagePattern.requestPattern as ExamplePattern)
        }
        return resolvedMessage
    }

    fun getMessageTypeName(): String =
        messagePattern.messageTypeName()

    fun messageExamples(): List<Example> =
        messagePattern.examples

    fun requestPattern(): Pattern =
        messagePattern.requestPattern

    fun responsePattern(): Pattern =
        messagePattern.responsePattern

    /**
     * Gives null when the pattern has no exchange details or the details have no record;
     * exchangeKind behaves the same way.
     */
    fun exchangeId(): String? =
        messagePattern.exchangeDetails?.record?.exchangeId

    fun exchangeKind(): ExchangeKind? =
        messagePattern.exchangeDetails?.record?.exchangeKind
}

/*
 * Loads example files written as JSON, each with a name and an optional receive and send payload,
 * and checks them against the operation exchanges of an async spec. Examples come from a `<spec
 * name>_examples` directory beside the spec file and from the directory named by EXAMPLES_DIR, in
 * that order. matchExample finds an exchange whose topics match the example, validates each
 * payload record against the exchange's patterns, and then either builds a new OperationExchange
 * from the example's records or returns a failure that is usually logged as a warning.
 * validateExamples reports one Result per example name. externalExamplesBasedOperationExchanges
 * keeps only the exchanges that matched.
 */
package io.ralraro.async.core.example

import com.fasterxml.jackson.annotation.JsonAlias
import com.fasterxml.jackson.annotation.JsonProperty
import com.fasterxml.jackson.databind.ObjectMapper
import com.fasterxml.jackson.module.kotlin.KotlinModule
import io.ralraro.async.core.ExecutionMode
import io.ralraro.async.core.consoleLogWarningWithTag
import io.ralraro.async.core.consoleLogWithTag
import io.ralraro.async.core.withTag
import io.ralraro.async.core.internals.exception.InvalidCorrelationIdException
import io.ralraro.async.core.internals.message.ExampleContext
import io.ralraro.async.core.internals.message.MessagePattern
import io.ralraro.async.core.internals.message.MessageRecord
import io.ralraro.async.core.internals.operation.exchange.MessageDirection
import io.ralraro.async.core.internals.operation.exchange.MessageOperation
import io.ralraro.async.core.internals.operation.exchange.OperationExchange
import io.ralraro.async.core.internals.spec.SpecLoader
import io.ralraro.async.core.constants.newLine
import io.ralraro.async.core.constants.read
import io.ralraro.core.Resolver
import io.ralraro.core.Result
import io.ralraro.core.pattern.ContractException
import io.ralraro.core.pattern.HasFailure
import io.ralraro.core.pattern.HasValue
import io.ralraro.core.pattern.ReturnValue
import io.ralraro.core.value.Value
import java.io.File

/**
 * Jackson binds "receive" (alias "publish") and "send" (alias "subscribe") to optional payloads,
 * while "name" is required; at least one payload must be present, which throwIfInvalidElseReturn
 * enforces after parsing.
 */
data class ExternalisedExample(
    @param:JsonProperty("name") val name: String,
    @JsonAlias(value = ["publish"])
    @param:JsonProperty("receive") val receive: ExternalisedExamplePayload? = null,
    @JsonAlias(value = ["subscribe"])
    @param:JsonProperty("send") val send: ExternalisedExamplePayload? = null
) {
    /**
     * Returns the same instance so it can be chained directly after deserialization; the message
     * gets the tag for the given execution mode.
     */
    fun throwIfInvalidElseReturn(executionMode: ExecutionMode = ExecutionMode.NONE): ExternalisedExample {
        if (send == null && receive == null) {
            throw ContractException("Invalid example: '$name'. The example should contain at least one of the send or receive messages".withTag(
                executionMode
            ))
        }
        return this
    }

    /**
     * Yields null unless the receive payload, pattern and record are all present, and matchExample
     * turns that null into a failure; the topic comes from the example, not from the spec, and a
     * null operationId becomes an empty string.
     */
    fun receiveOperation(messagePattern: MessagePattern?, messageValue: MessageRecord?, operationId: String? = ""): MessageOperation? {
        return if (receive != null && messagePattern != null && messageValue != null) {
            MessageOperation(name, MessageDirection.RECEIVE, receive.topic, messagePattern, ExampleContext(name, messageValue), operationId ?: "")
        } else null
    }

    /**
     * Same rule as receiveOperation but for the send payload; for send-only exchanges matchExample
     * places this operation in the exchange's receiveOperation slot.
     */
    fun sendOperation(messagePattern: MessagePattern?, messageValue: MessageRecord?, operationId: String? = ""): MessageOperation? {
        return if (send != null && messagePattern != null && messageValue != null) {
            MessageOperation(name, MessageDirection.SEND, send.topic, messagePattern, ExampleContext(name, messageValue), operationId ?: "")
        } else null
    }

    companion object {
        /**
         * The file name is used only to label load errors; the example's own name comes from the
         * JSON content.
         */
        fun from(file: File, executionMode: ExecutionMode): ExternalisedExample {
            return parseExample(file.readText(), executionMode, file.name)
        }

        fun from(value: Value, executionMode: ExecutionMode, name: String): ExternalisedExample {
            return parseExample(value.toStringLiteral(), executionMode, name)
        }

        /**
         * Parse errors and correlation-id mismatches are thrown, not turned into Results. Because
         * associate keeps the last entry, two examples with the same name leave only the later
         * one's result.
         */
        fun validateExamples(specFile: File, examplesDirPath: String? = null, executionMode: ExecutionMode = ExecutionMode.NONE): Map<String, Result> {
            if(examplesDirPath != null) {
                // Set before the spec and examples are loaded, and left set after the call
                // returns.
                System.setProperty("EXAMPLES_DIR", examplesDirPath)
            }

            val contractFeature = SpecLoader.loader.load(specFile, executionMode).contractFeature()
            val operationExchanges = contractFeature.operationExchanges()
            val examples = loadExamples(specFile, executionMode)
            return examples.associate { example ->
                val result = matchExample(contractFeature.resolver(), executionMode, operationExchanges, example)
                when {
                    result is HasValue -> example.name to Result.Success()
                    // The final branch covers any ReturnValue that is neither HasValue nor
                    // HasFailure.
                    result is HasFailure -> example.name to result.failure
                    else -> example.name to Result.Failure("Invalid example '${example.name}'. Failed to find the reason for failure. Please check if the example is schema valid.")
                }
            }
        }

        /**
         * A new mapper with the Kotlin module is built on every call. Any exception, including the
         * missing-payload check, is rethrown with the example name as a prefix: for 'a.json' the
         * message is "Error while loading the example 'a.json':", a new line, then the original
         * message.
         */
        private fun parseExample(content: String, executionMode: ExecutionMode, name: String): ExternalisedExample =
            try {
                ObjectMapper().registerModule(KotlinModule.Builder().build()).readValue(content, ExternalisedExample::class.java).throwIfInvalidElseReturn(executionMode)
            } catch (e: Exception) {
                throw ContractException(("Error while loading the example '$name':$newLine" + e.message).withTag(executionMode))
            }

        private fun loadExamples(specFile: File, executionMode: ExecutionMode): List<ExternalisedExample> {
            // Nothing removes duplicates, so a file reachable from both directories is loaded
            // twice.
            return loadExternalisedExamplesFromImplicitDir(specFile, executionMode) + loadExamplesFromEnvDir(executionMode)
        }

        internal fun loadExternalisedExamplesFromImplicitDir(
            specFile: File,
            executionMode: ExecutionMode,
        ): List<ExternalisedExample> {
            // No sibling examples directory simply means no examples from this source.
            val dir = findExamplesDir(specFile) ?: return emptyList()
            consoleLogWithTag("Loading examples from externalised examples directory: ${dir.name}", executionMode = executionMode)
            return loadExternalisedExamplesFrom(dir, executionMode)
        }

        private fun loadExamplesFromEnvDir(executionMode: ExecutionMode): List<ExternalisedExample> {
            val dirPath = read("EXAMPLES_DIR")
            // A path that does not exist yields an empty list rather than an error.
            val dir = File(dirPath).takeIf { it.exists() } ?: return emptyList()
            consoleLogWithTag("Loading examples from externalised examples directory: ${dir.name}", executionMode = executionMode)
            return loadExternalisedExamplesFrom(dir, executionMode)
        }

        /**
         * Both results default to Success, so callers pass only the side they checked. If only
         * receive fails, the text is the header followed by the receive section. If both fail, the
         * two sections are separated by a blank line.
         */
        private fun buildFailureReason(
            receiveResult: Result = Result.Success(),
            sendResult: Result = Result.Success(),
            example: ExternalisedExample
        ): String {
            val receiveFailureReport = receiveResult.reportString()
            val sendFailureReport = sendResult.reportString()

            return buildString {
                append("Invalid example '${example.name}'. Reason/s:$newLine")
                if(!receiveResult.isSuccess()) append("'receive' message match failed with following errors:$newLine${receiveFailureReport}")
                // The blank-line separator is added only when a receive section was written before
                // the send section.
                if(!sendResult.isSuccess()) append(if (receiveResult.isSuccess()) "" else "$newLine$newLine").append("'send' message match failed with following errors:$newLine${sendFailureReport}")
            }
        }

        /**
         * Branches are tried in order: bidirectional with both records, receive-only with a
         * receive record, send-only with a send record. Anything else falls to the final no-match
         * failure. The early returns inside the branches exit this whole function with a failure
         * and do not log it.
         */
        private fun matchExample(
            resolver: Resolver,
            executionMode: ExecutionMode,
            operationExchanges: List<OperationExchange>,
            externalisedExample: ExternalisedExample
        ): ReturnValue<OperationExchange> {
            val matchingOperationExchange =
                operationExchanges.findMatchingExchange(externalisedExample)
                    ?: return run {
                        val errorDetails =
                            "Invalid example '${externalisedExample.name}': No operation in the spec matched with this example with topics (receive: ${externalisedExample.receive?.topic}), (send: ${externalisedExample.send?.topic})"
                        consoleLogWarningWithTag(errorDetails, executionMode = executionMode)
                        HasFailure(errorDetails)
                    }
            // fromPayload is given a possibly null payload, and the null checks on these records
            // below decide which branch can apply.
            val inbound = MessageRecord.fromPayload(externalisedExample.receive)
            val outbound = MessageRecord.fromPayload(externalisedExample.send)
            // The operation id always comes from the exchange's receive operation and is shared by
            // both operations built below.
            val operationId = matchingOperationExchange.receiveOperation().operationId()
            return if (matchingOperationExchange.isBidirectional() && inbound != null && outbound != null) {
                val receivePattern = matchingOperationExchange.receiveOperation().pattern()
                // A bidirectional exchange without a reply pattern ends matching here.
                val sendPattern = matchingOperationExchange.sendOperation()?.pattern() ?: return HasFailure("Invalid example '${externalisedExample.name}': No reply operation found for topic '${outbound.topic()}'")
                val receiveResult = receivePattern.validate(inbound, resolver)
                val sendResult = sendPattern.validate(outbound, resolver)
                if (receiveResult.isSuccess() && sendResult.isSuccess()) {
                    // Correlation is checked only after both payloads validate; a mismatch throws
                    // InvalidCorrelationIdException out of matchExample instead of returning
                    // HasFailure.
                    validateCorrelationId(receivePattern, inbound, sendPattern, outbound, resolver)
                    HasValue(
                        OperationExchange(
                            receiveOperation = externalisedExample.receiveOperation(receivePattern, inbound, operationId) ?: return HasFailure("Invalid example '${externalisedExample.name}': No operation found for topic '${inbound.topic()}'"),
                            sendOperation = externalisedExample.sendOperation(sendPattern, outbound, operationId),
                            executionMode = executionMode
                        )
                    )
                } else {
                    val failureMessage = buildFailureReason(receiveResult, sendResult, externalisedExample)
                    consoleLogWarningWithTag(failureMessage, executionMode = executionMode)
                    HasFailure(failureMessage)
                }
            } else if (matchingOperationExchange.isReceiveOnly() && inbound != null) {
                val pattern = matchingOperationExchange.receiveOperation().pattern()
                val result = pattern.validate(inbound, resolver)
                if (result.isSuccess()) {
                    HasValue(
                        OperationExchange(
                            receiveOperation = externalisedExample.receiveOperation(pattern, inbound, operationId) ?: return HasFailure("Invalid example '${externalisedExample.name}': No operation found for topic '${inbound.topic()}'"),
                            executionMode = executionMode
                        )
                    )
                } else {
                    val failureMessage = buildFailureReason(result, example = externalisedExample)
                    consoleLogWarningWithTag(failureMessage, executionMode = executionMode)
                    HasFailure(failureMessage)
                }
            } else if (matchingOperationExchange.isSendOnly() && outbound != null) {
                // Send-only exchanges keep their single operation in the receiveOperation slot, so
                // the outbound record is validated against that pattern and the rebuilt exchange
                // puts the send operation there too.
                val pattern = matchingOperationExchange.receiveOperation().pattern()
                val result = pattern.validate(outbound, resolver)
                if (result.isSuccess()) {
                    HasValue(
                        OperationExchange(
                            receiveOperation = externalisedExample.sendOperation(pattern, outbound, operationId) ?: return HasFailure("Invalid example '${externalisedExample.name}': No operation found for topic '${outbound.topic()}'"),
                            executionMode = executionMode
                        )
                    )
                } else {
                    val failureMessage = buildFailureReason(sendResult = result, example = externalisedExample)
                    consoleLogWarningWithTag(failureMessage, executionMode = executionMode)
                    HasFailure(failureMessage)
                }
            } else {
                // Reached when a topic matched but the exchange's direction does not fit the
                // payloads the example carries.
                val errorDetails =
                    "Invalid example '${externalisedExample.name}': No operation in the spec matched with this example with topics (receive: ${externalisedExample.receive?.topic}), (send: ${externalisedExample.send?.topic})"
                consoleLogWarningWithTag(errorDetails, executionMode = executionMode)
                HasFailure(errorDetails)
            }
        }

        /**
         * Examples default to those loaded from both directories. Failed matches are dropped
         * silently here; most were already logged as warnings by matchExample.
         */
        fun externalExamplesBasedOperationExchanges(
            resolver: Resolver, specFile: File,
            executionMode: ExecutionMode,
            operationExchanges: List<OperationExchange>,
            examples: List<ExternalisedExample> = loadExamples(specFile, executionMode)
        ): List<OperationExchange> {
            return examples
                .map { externalisedExample ->
                    matchExample(resolver, executionMode, operationExchanges, externalisedExample)
                }
                .mapNotNull { returnValue -> if(returnValue is HasValue) returnValue.value else null }
        }

        /**
         * Returns the first exchange in list order that matches. With both payloads, both topics
         * must match, and an exchange with no send operation cannot match because its null topic
         * never equals the example's.
         */
        private fun List<OperationExchange>.findMatchingExchange(externalisedExample: ExternalisedExample): OperationExchange? {
            return this.find {
                val receiveOperation = it.receiveOperation()
                val sendOperation = it.sendOperation()
                when {
                    externalisedExample.receive != null && externalisedExample.send != null ->
                        receiveOperation.topic() == externalisedExample.receive.topic && sendOperation?.topic() == externalisedExample.send.topic
                    externalisedExample.receive != null -> receiveOperation.topic() == externalisedExample.receive.topic
                    // a send-only example is matched against the exchange's primary operation
                    externalisedExample.send != null -> receiveOperation.topic() == externalisedExample.send.topic
                    else -> false
                }
            }
        }

        /**
         * Returns without checking when the receive pattern gives no correlation id or the send
         * pattern gives no result; only a result that exists and is not a success throws.
         */
        private fun validateCorrelationId(
            receivePattern: MessagePattern,
            inbound: MessageRecord,
            sendPattern: MessagePattern,
            outbound: MessageRecord,
            resolver: Resolver
        ) {
            // withDefault unwraps the correlation value and maps a missing value to null, which
            // then ends the check.
            val receiveCorrelationId = receivePattern.correlate(inbound, resolver)
                ?.withDefault(null) { it } ?: return
            val result = sendPattern.matchCorrelationId(receiveCorrelationId, outbound, resolver) ?: return
            if (!result.isSuccess()) {
                throw InvalidCorrelationIdException(
                    "Invalid correlationId between send and receive messages",
                    listOf(result.reportString())
                )
            }
        }

        /**
         * walk recurses into subdirectories, so every file below the directory is parsed as an
         * example; one unreadable file throws and stops the whole load.
         */
        private fun loadExternalisedExamplesFrom(dirPath: File, executionMode: ExecutionMode): List<ExternalisedExample> =
            dirPath.walk().filter { it.isFile }.map { from(it, executionMode) }.toList()

        /**
         * For a spec at /a/b/orders.yaml this looks for the directory /a/b/orders_examples and
         * returns null if it is missing or is a plain file.
         */
        private fun findExamplesDir(specFile: File): File? {
            val canonicalSpecFile = specFile.canonicalFile
            // The string given to resolve is already an absolute path, so resolve returns it as is
            // and the parentFile receiver does not change the result.
            val examplesDirPath = canonicalSpecFile.parentFile.resolve("${canonicalSpecFile.parent}/${canonicalSpecFile.nameWithoutExtension}_examples")
            return if (examplesDirPath.exists() && examplesDirPath.isDirectory) examplesDirPath else null
        }
    }
}

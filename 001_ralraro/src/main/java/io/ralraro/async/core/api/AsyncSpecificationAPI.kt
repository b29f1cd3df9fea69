/*
 * Wraps a loaded AsyncSpecification with lookups that return DTOs. Each operation holds a primary
 * step and an optional secondary step. The lookups by operation id and by channel name both go
 * through findOperation, which takes the first operation matching the requested action.
 * getChannels flattens both steps of every operation into one list.
 */
package io.ralraro.async.core.api

import io.ralraro.async.core.ExecutionMode
import io.ralraro.async.core.internal.db.AsyncSpecification
import io.ralraro.async.core.internal.db.channel.ChannelSpecification
import io.ralraro.async.core.internal.operation.model.OperationInfo
import io.ralraro.core.Resolver
import java.io.File

class AsyncSpecificationAPI(val specification: AsyncSpecification) {
    val resolver: Resolver = specification.context().resolver()

    val servers: List<ServerDTO> by lazy {
        specification.servers().map { ServerDTO(it) }
    }

    fun getMatchingByOperationId(operationId: String, action: AsyncActionType?): OperationDTO? {
        return findOperation({
            it.operationId() == operationId
        }, action)
    }

    fun getMatchingByChannelName(channelName: String, action: AsyncActionType): OperationDTO? {
        return findOperation({
            it.channelName() == channelName
        }, action)
    }

    fun getChannels(): List<ChannelDTO> {
        // Channel specifications supply their own operation list, while other specifications build
        // theirs through the resolver.
        val operations = when (specification) {
            is ChannelSpecification -> specification.channelOperations()
            else -> specification.operations(specification.context().resolver())
        }

        fun toDTO(it: OperationInfo): ChannelDTO {
            return ChannelDTO(
                it.operationId(),
                it.channelName(),
                AsyncActionType.from(it.action().toString())
            )
        }

        return operations.flatMap {
            // Each operation yields its primary step and, if present, its secondary step;
            // filterNotNull drops the missing secondaries.
            listOf(toDTO(it.primary()), it.secondary()?.let { info -> toDTO(info) })
        }.filterNotNull()
    }

    private fun findOperation(predicate: (OperationInfo) -> Boolean, action: AsyncActionType?): OperationDTO? {
        val operations = specification.operations(specification.context().resolver())

        val matchingNode =
            operations.firstOrNull {
                // With no action, either step may match the predicate. SEND checks only the
                // primary step and RECEIVE checks only the secondary step, each against the
                // reverse of the requested action. Because && short-circuits, the !! runs only
                // after the action comparison has passed.
                when (action) {
                    null -> predicate(it.primary()) || (it.secondary()?.let { nextStep -> predicate(nextStep) } ?: false)
                    AsyncActionType.SEND -> it.primary().action().toString() == action.reverse().value && predicate(it.primary())
                    AsyncActionType.RECEIVE -> it.secondary()?.action().toString() == action.reverse().value && predicate(it.secondary()!!)
                }
            }

        if (matchingNode == null)
            return null

        // The result leads with the step for the requested direction and nests the other step.
        // RECEIVE swaps them so that the secondary step comes first.
        return when (action) {
            null, AsyncActionType.SEND -> {
                OperationDTO(matchingNode, matchingNode.primary(), matchingNode.secondary()?.let { OperationDTO(matchingNode, it) })
            }
            AsyncActionType.RECEIVE -> {
                OperationDTO(matchingNode, matchingNode.secondary()!!, OperationDTO(matchingNode, matchingNode.primary()))
            }
        }
    }

    companion object {
        /**
         * Loads the specification from the file under the given execution mode, then wraps it.
         */
        fun from(file: File, executionMode: ExecutionMode): AsyncSpecificationAPI {
            return AsyncSpecificationAPI(AsyncSpecification.load(file, executionMode))
        }
    }
}

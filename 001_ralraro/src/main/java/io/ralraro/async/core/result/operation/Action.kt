/*
 * Names the two sides of an async operation and maps a declared side to the side to take under an
 * execution mode or test type. Each mapping either keeps the side or swaps it.
 */
package io.ralraro.async.core.result.operation

import io.ralraro.async.core.ExecutionMode
import io.ralraro.core.pattern.ContractException

enum class Action(private val value: String) {
    SEND("send"),
    RECEIVE("receive");

    override fun toString(): String = value

    companion object {
        /**
         * Only the upper-case names are accepted, while toString gives lower-case, so "send" from
         * toString is rejected here.
         */
        fun fromString(action: String): Action =
            when (action) {
                "SEND" -> SEND
                "RECEIVE" -> RECEIVE
                else -> throw ContractException("Invalid action: $action. It has to be either 'SEND' or 'RECEIVE'.")
            }
    }

    // Mock mode keeps the action; any other mode takes the opposite side
    fun forMode(mode: ExecutionMode): Action =
        when (mode) {
            ExecutionMode.MOCK -> identity()
            else -> flip()
        }

    /**
     * Only the exact string "ContractTest" keeps the action; any other string, including other
     * casing, flips it, so SEND becomes RECEIVE.
     */
    fun forTestType(testType: String): Action =
        when (testType) {
            "ContractTest" -> identity()
            else -> flip()
        }

    private fun flip(): Action =
        when(this) {
            SEND -> RECEIVE
            else -> SEND
        }

    private fun identity(): Action = this
}

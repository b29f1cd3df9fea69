/*
 * Signals a contract error; report() gives back its message text.
 */
package io.ralraro.core.pattern

class ContractException(message: String) : Exception(message) {
    fun report(): String = message.orEmpty()
}

package io.ralraro.async.core

enum class ExecutionMode {
    TEST,
    MOCK,
    NONE
}

/**
 * Marks a message with the mode it was raised in; NONE leaves it as it is.
 */
fun withTag(message: String, executionMode: ExecutionMode): String =
    if (executionMode == ExecutionMode.NONE) message else "$message [${executionMode.name.lowercase()}]"

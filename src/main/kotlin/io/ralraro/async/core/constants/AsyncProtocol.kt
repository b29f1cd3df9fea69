/*
 * Async protocols, each carrying its lowercase name in value.
 */
package io.ralraro.async.core.constants

enum class AsyncProtocol(val value: String) {
    KAFKA("kafka"),
    AMQP("amqp"),
    GOOGLE_PUB_SUB("googlepubsub")
}

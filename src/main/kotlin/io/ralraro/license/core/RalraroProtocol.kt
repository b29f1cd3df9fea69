/*
 * Supported protocols, each paired with a lowercase key string.
 */
package io.ralraro.license.core

enum class RalraroProtocol(val key: String) { HTTP("http"), KAFKA("kafka"), GRAPHQL("graphql"), GRPC("grpc") }

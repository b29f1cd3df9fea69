/*
 * A server of an async spec: its host and protocol text.
 */
package io.ralraro.async.core.internal.spec.server

class ServerDefinition(val host: String, val protocol: String)

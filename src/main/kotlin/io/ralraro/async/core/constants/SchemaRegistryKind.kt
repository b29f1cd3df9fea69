/*
 * Kinds of schema registry; CONFLUENT is the only kind.
 */
package io.ralraro.async.core.constants

enum class SchemaRegistryKind {
    CONFLUENT
}

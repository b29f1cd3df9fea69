/*
 * Holds a compile-time constant naming the specification type as OpenAPI.
 */
package io.ralraro.openapi.examples.validate

object SpecConstants {
    const val specType: String = "OpenAPI"
}

/*
 * Names the two sides of an HTTP exchange that examples are inlined into.
 */
package io.ralraro.openapi.examples

enum class HttpPart {
    REQUEST,
    RESPONSE
}

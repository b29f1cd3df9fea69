/*
 * Declares a type that exposes one read-only text label.
 */
package io.ralraro.openapi.faker

interface Labeled {
    val label: String
}

/*
 * Lists where a parameter can appear: path, query or header.
 */
package io.ralraro.openapi.examples

enum class ParamLocation {
    PATH,
    QUERY,
    HEADER
}

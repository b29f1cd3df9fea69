/*
 * Holds a parameter's name, value and location. create builds one from a map entry's key and
 * value.
 */
package io.ralraro.openapi.examples

import io.ralraro.core.value.Value

data class Param(
    val name: String,
    val value: Value,
    val location: ParamLocation
) {
    companion object ParamFactory {
        fun create(location: ParamLocation, entry: Map.Entry<String, Value>): Param {
            return Param(entry.key, entry.value, location)
        }
    }
}

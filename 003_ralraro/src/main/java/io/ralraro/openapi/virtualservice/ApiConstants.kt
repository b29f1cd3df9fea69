/*
 * Holds the monitor endpoint path as a compile-time constant string.
 */
package io.ralraro.openapi.virtualservice

object ApiConstants {
    private const val apiVersion = "2"
    const val monitorPath = "/monitor"
}

/*
 * Holds the fixed path under which accepted-response monitors are created.
 */
package io.ralraro.openapi.examples

object MonitorPaths {
    const val MONITOR_PATH = "/monitor"
}

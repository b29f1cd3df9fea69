/*
 * Holds fixed build identity values and joins them into one short label.
 */
package io.ralraro.ralraro.core

object VersionInfo {
    val version = "2.57.0"
    val gitCommit = "0407575af98b9dbab8a9264b4429d2a65f40fc8b"
    val gitShortCommit = "0407575a"
    val group = "io.ralraro"
    val name = "ralraro-core"

    /**
     * With the current values this yields "v2.57.0(0407575a)".
     */
    fun describe() = "v$version($gitShortCommit)"
}

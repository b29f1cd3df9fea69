/*
 * Holds fixed build identifiers for this library; describe prefixes the version with v.
 */
package io.ralraro.license.core

object VersionInfo {
    val version = "0.9.3"
    val gitCommit = "810c3b4350f353b961a4f77f614ae0e149614c59"
    val gitShortCommit = "810c3b43"
    val group = "io.ralraro.license"
    val name = "core"

    fun describe() = "v${version}"
}

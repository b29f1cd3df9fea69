/*
 * Holds fixed identity constants for the license core build; describe() returns the version
 * prefixed with v, here v0.8.2.
 */
package io.ralraro.license.core

/**
 * Version information of this build.
 */
object VersionInfo {
    val version: String = "0.8.2"
    val gitCommit: String = "1646fc7a77ef48be92acca51897614111644ec2d"
    val gitShortCommit: String = "1646fc7a"
    val group: String = "io.ralraro.license"
    val name: String = "core"

    /**
     * Returns a human-readable version string.
     */
    fun describe(): String = "v$version"
}

/*
 * Holds fixed identity constants for the reporter build, such as version, commit, group and name;
 * describe() prefixes the version with v, so 0.0.6 yields v0.0.6.
 */
package io.ralraro.build.reporter

/**
 * Version information of this build.
 */
object VersionInfo {
    val version: String = "0.0.6"
    val gitCommit: String = "386c5e44a771c4dfdd4c70bdc96fcaf891a8368e"
    val gitShortCommit: String = "386c5e44"
    val group: String = "io.ralraro.build-reporter"
    val name: String = "ralraro-reporter"

    /**
     * Returns a human-readable version string.
     */
    fun describe(): String = "v$version"
}

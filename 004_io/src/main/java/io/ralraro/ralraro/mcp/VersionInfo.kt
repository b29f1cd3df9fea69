/*
 * Publishes this module's build metadata as read-only strings on one singleton object.
 */
package io.ralraro.ralraro.mcp

/**
 * Version information.
 */
object VersionInfo {
    val version: String = "2.45.1"
    val gitCommit: String = "82d26804a31a0955f72674d24378e6ac2c5a9479"
    /**
     * Equals the first eight characters of gitCommit.
     */
    val gitShortCommit: String = "82d26804"
    val group: String = "io.ralraro"
    val name: String = "ralraro-mcp"

    fun describe(): String = "v${version}"
}

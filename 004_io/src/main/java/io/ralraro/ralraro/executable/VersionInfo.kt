/*
 * Supplies fixed build metadata for this module through a singleton that holds no mutable state.
 */
package io.ralraro.ralraro.executable

/**
 * Version information.
 */
object VersionInfo {
    val version: String = "2.45.1"
    val gitCommit: String = "82d26804a31a0955f72674d24378e6ac2c5a9479"
    val gitShortCommit: String = "82d26804"
    val group: String = "io.ralraro"
    val name: String = "ralraro-executable"

    /**
     * Builds the label by prepending v to version, giving "v2.45.1".
     */
    fun describe(): String = "v${version}"
}

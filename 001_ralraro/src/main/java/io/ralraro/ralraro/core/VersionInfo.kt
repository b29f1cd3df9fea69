/*
 * Holds fixed build metadata for the core module as constant strings.
 */
package io.ralraro.ralraro.core

object VersionInfo {
    val version: String = "2.26.1"
    val gitCommit: String = "31739068daf86c085e464d847b3a7ae12aba9267"
    val gitShortCommit: String = "31739068"
    val group: String = "io.ralraro"
    val name: String = "ralraro-core"

    /**
     * Yields v2.26.1 here.
     */
    fun describe(): String = "v$version"
}

/*
 * Holds fixed build metadata for this module as literal constants in a singleton object.
 */
package io.ralraro.junit5.support

object VersionInfo {
    val version: String = "2.26.1"
    val gitCommit: String = "31739068daf86c085e464d847b3a7ae12aba9267"
    /**
     * Repeats the first eight characters of gitCommit.
     */
    val gitShortCommit: String = "31739068"
    val group: String = "io.ralraro"
    val name: String = "junit5-support"

    fun describe(): String = "v$version"
}

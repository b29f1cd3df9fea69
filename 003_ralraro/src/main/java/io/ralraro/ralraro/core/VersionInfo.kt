/*
 * Holds fixed version, commit and artifact identifiers; describe() prefixes the version with v.
 */
package io.ralraro.ralraro.core

object VersionInfo {
    val version = "2.34.1"
    val gitCommit = "35aa0234812c4b38447a096cf8d406ba73e99cbe"
    val gitShortCommit = "35aa0234"
    val group = "io.ralraro"
    val name = "ralraro-core"

    fun describe() = "v$version"
}

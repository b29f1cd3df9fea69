/*
 * Holds fixed build metadata for this module; describe gives the version prefixed with v.
 */
package io.ralraro.async.ralraro.async.core

object VersionInfo {
    val version = "2.0.1"
    val gitCommit = "5205ec3dd400005896f292f5f266ca7822a01634"
    val gitShortCommit = "5205ec3d"
    val group = "io.ralraro.async"
    val name = "ralraro-async-core"

    fun describe(): String = "v$version"
}

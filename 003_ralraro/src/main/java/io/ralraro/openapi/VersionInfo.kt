/*
 * Holds fixed build metadata for the library as constant values, plus a short describing string.
 */
package io.ralraro.openapi

object VersionInfo {
    val version = "1.25.2"
    val gitCommit = "c801d4978352a011369312908ffc488ebef4084d"
    /**
     * The first eight characters of the full commit hash above.
     */
    val gitShortCommit = "c801d497"
    val group = "io.ralraro.openapi"
    val name = "ralraro-openapi"

    fun describe(): String {
        return "v$version"
    }
}

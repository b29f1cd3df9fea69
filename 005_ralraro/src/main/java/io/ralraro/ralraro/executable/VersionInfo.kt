/*
 * Holds fixed build details as constant strings in a singleton object, and describe() joins the
 * version and short commit into one label.
 */
package io.ralraro.ralraro.executable

/**
 * Every value is a string literal, so nothing is read at run time.
 */
object VersionInfo {
    /**
     * The version of the project.
     */
    val version = "2.56.3"

    /**
     * The full Git commit hash.
     */
    val gitCommit = "eaf95175091430af52c7d288bb8ffc13f3a778e5"

    /**
     * The short 8-character Git commit hash.
     */
    val gitShortCommit = "eaf95175"

    /**
     * The group name of the artifact
     */
    val group = "io.ralraro"

    /**
     * The name of the artifact
     */
    val name = "ralraro-executable"

    /**
     * Returns a human-readable version string with Git info.
     * Example: v1.2.3(abcd1234)
     */
    fun describe(): String {
        // Uses the short commit rather than the full hash; with the values above, the result is
        // v2.56.3(eaf95175).
        return "v$version(${gitShortCommit})"
    }
}

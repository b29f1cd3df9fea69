/*
 * Holds fixed version, Git commit and artifact coordinates for this module so they can be read at
 * runtime.
 */
package io.ralraro.license.core

/**
 * Embeds the version / Git details of the project into the binary.
 */

// @formatter:off
object VersionInfo {
	val version: String = "1.0.23"
	val gitCommit: String = "95d03033ba11a0ca551d6ceccc13b44a125a0c31"
	val gitShortCommit: String = "95d03033"
	val group: String = "io.ralraro.license"
	val name: String = "core"
	
	/**
	 * Produces the version with a leading "v", with no commit details.
	 */
	fun describe(): String = "v$version"
}
// @formatter:on

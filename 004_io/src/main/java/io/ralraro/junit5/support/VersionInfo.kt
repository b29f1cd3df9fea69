/*
 * Holds fixed version, Git commit and artifact coordinates for this module so they can be read at
 * runtime.
 */
package io.ralraro.junit5.support

/**
 * Embeds the version / Git details of the project into the binary.
 */

// @formatter:off
object VersionInfo {
	val version: String = "2.45.1"
	val gitCommit: String = "82d26804a31a0955f72674d24378e6ac2c5a9479"
	val gitShortCommit: String = "82d26804"
	val group: String = "io.ralraro"
	val name: String = "junit5-support"
	
	/**
	 * Produces the version with a leading "v", with no commit details.
	 */
	fun describe(): String = "v$version"
}
// @formatter:on

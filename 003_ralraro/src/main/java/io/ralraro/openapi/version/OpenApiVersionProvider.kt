/*
 * Supplies picocli's version lines for the OpenAPI and core builds, and lets toVersionMap reuse
 * those lines as a name-to-version map.
 */
package io.ralraro.openapi.version

import application.VersionProvider
import io.ralraro.openapi.VersionInfo
import picocli.CommandLine

class OpenApiVersionProvider : CommandLine.IVersionProvider {
    override fun getVersion(): Array<String> {
        return arrayOf(
            "Ralraro OpenAPI Version: ${VersionInfo.describe()}",
            "Ralraro Version: ${VersionProvider().version.first()}",
        )
    }

    companion object {
        // Turns each "Name: version" line into a map entry
        fun toVersionMap() = OpenApiVersionProvider().version.associate { line ->
            val (key, value) = line.split(": ").map { it.trim() }
            // associate keeps the last pair when two lines share a name.
            key to value
        }
    }
}

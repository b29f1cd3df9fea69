/*
 * Entry points that parse arguments for show-license and run it.
 */
package io.ralraro.license.core.cli.management

import picocli.CommandLine

fun runShowLicense() {
    CommandLine(ShowLicenseCommand()).execute()
}

private fun main() {
    runShowLicense()
}

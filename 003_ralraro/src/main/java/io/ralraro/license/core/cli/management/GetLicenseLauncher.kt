/*
 * Entry points that parse arguments for the get-license command and run it.
 */
package io.ralraro.license.core.cli.management

import picocli.CommandLine

fun runGetLicense() {
    CommandLine(GetLicenseCommand()).execute()
}

private fun main() {
    runGetLicense()
}

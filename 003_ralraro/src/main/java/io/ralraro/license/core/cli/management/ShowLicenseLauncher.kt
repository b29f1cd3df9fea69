package io.ralraro.license.core.cli.management

import picocli.CommandLine

fun runShowLicense() {
    CommandLine(ShowLicenseCommand()).execute()
}

fun main() {
    runShowLicense()
}

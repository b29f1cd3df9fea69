package io.ralraro.openapi.application

import io.ralraro.license.core.cli.management.GetLicenseCommand
import io.ralraro.license.core.cli.management.ShowLicenseCommand
import picocli.CommandLine

object RalraroOpenapiSubcommands {
    fun configure(commandLine: CommandLine) {
        commandLine.addSubcommand(ShowLicenseCommand())
        commandLine.addSubcommand(GetLicenseCommand())
    }
}

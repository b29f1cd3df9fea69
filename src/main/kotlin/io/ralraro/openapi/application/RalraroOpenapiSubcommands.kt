/*
 * Attaches the example validate, generate, fix and export commands, the virtual service command
 * and the licence commands to a command line. The root command's annotation lists no subcommands,
 * so without this call only help and version remain. Call it before arguments are parsed, because
 * picocli resolves subcommands from what is registered at that time.
 */
package io.ralraro.openapi.application

import io.ralraro.license.core.cli.management.GetLicenseCommand
import io.ralraro.license.core.cli.management.ShowLicenseCommand
import io.ralraro.openapi.examples.validate.ExportCommand
import io.ralraro.openapi.examples.validate.FixCommand
import io.ralraro.openapi.examples.validate.GenerateCommand
import io.ralraro.openapi.examples.validate.ValidateExamplesCommand
import io.ralraro.openapi.watch.VirtualServiceCommand
import picocli.CommandLine

object RalraroOpenapiSubcommands {
    fun configure(commandLine: CommandLine) {
        commandLine.addSubcommand(ValidateExamplesCommand())
        commandLine.addSubcommand(GenerateCommand())
        commandLine.addSubcommand(FixCommand())
        commandLine.addSubcommand(ExportCommand())
        commandLine.addSubcommand(VirtualServiceCommand())
        commandLine.addSubcommand(ShowLicenseCommand())
        commandLine.addSubcommand(GetLicenseCommand())
    }
}

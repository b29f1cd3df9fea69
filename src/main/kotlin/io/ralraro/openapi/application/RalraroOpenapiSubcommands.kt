package io.ralraro.openapi.application

import picocli.CommandLine

object RalraroOpenapiSubcommands {
    fun configure(commandLine: CommandLine) {
    }
}

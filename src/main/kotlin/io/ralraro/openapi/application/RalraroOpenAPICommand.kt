/*
 * The root command, with help and version options. Its run does nothing itself, and
 * configureLogger switches debug output on the shared logger.
 */
package io.ralraro.openapi.application

import io.ralraro.core.log.logger
import io.ralraro.openapi.version.OpenApiVersionProvider
import picocli.CommandLine.Command

@Command(
    name = "ralraro-openapi",
    mixinStandardHelpOptions = true,
    versionProvider = OpenApiVersionProvider::class,
    subcommands = [],
)
class RalraroOpenAPICommand : Runnable {
    override fun run() {}

    companion object {
        fun configureLogger(debug: Boolean) {
            logger.debugEnabled = debug
        }
    }
}

/*
 * Implements the picocli generate subcommand, which writes examples for a contract. call first
 * resolves one existing spec file from --spec-file or the positional argument, then configures
 * logging, publishes any dictionary path as a system property, and runs ExampleGenerator with the
 * extensive, filter and mandatory-keys options. Any problem ends with a logged message and exit
 * code 1, and success ends with 0.
 */
package io.ralraro.openapi.examples.validate

import io.ralraro.core.examples.module.ExampleModule
import io.ralraro.core.examples.server.ScenarioFilter
import io.ralraro.core.log.logger
import io.ralraro.openapi.internal.LogSeparator
import io.ralraro.openapi.internal.tree.examples.actions.ExampleGenerator
import io.ralraro.openapi.application.RalraroOpenAPICommand
import picocli.CommandLine
import java.io.File
import java.util.concurrent.Callable

@CommandLine.Command(
    name = "generate",
    mixinStandardHelpOptions = true,
    description = ["Generate examples"]
)
class GenerateCommand(@field:CommandLine.Mixin
                      private val options: GenerateOptions = GenerateOptions()
) : Callable<Int> {
    override fun call(): Int {
        // Resolution happens before configureLogger, so its messages are logged before the --debug
        // setting is applied.
        val specFile = resolveSpecFile(options) ?: return 1
        RalraroOpenAPICommand.configureLogger(options.debug)

        options.dictionaryFile?.let { System.setProperty("RALRARO_STUB_DICTIONARY", it.path) }

        // Catching Throwable rather than Exception turns errors into exit code 1 as well.
        try {
            generateExamples(specFile)
        }
        catch(e: Throwable) {
            logger.log("Error while generating examples for ${specFile.path}:${LogSeparator.separator()}${e.message}")
            return 1
        }

        return 0
    }

    private fun generateExamples(specFile: File) {
        ExampleGenerator(ExampleModule(), options.extensive)
            .generate(
                specFile = specFile,
                exampleFilter = ScenarioFilter(options.filterName, options.filterNotName, options.filter),
                shouldAllowOnlyMandatoryKeys = options.allowOnlyMandatoryKeys,
            )
    }

    private fun resolveSpecFile(options: GenerateOptions): File? {
        // Exactly one source must be given, and none or both is rejected; for example, --spec-file
        // a.yaml together with a positional b.yaml logs a warning and returns null.
        val specFile = when {
            options.specFile == null && options.positionalSpecFile == null -> {
                logger.log("No specification file provided. Use a subcommand or provide a specification file. Use --help for more details.")
                return null
            }
            options.specFile != null && options.positionalSpecFile != null -> {
                logger.log("Warning: Both --spec-file ('${options.specFile?.absolutePath}') and a positional argument ('${options.positionalSpecFile?.absolutePath}') were provided. Please provide only one.")
                return null
            }
            else -> options.specFile ?: options.positionalSpecFile
        } ?: return null

        if (!specFile.exists()) {
            logger.log("Could not find file ${specFile.absolutePath}")
            return null
        }

        return specFile
    }
}

/*
 * Command-line export command that pulls the inline examples out of a specification file and
 * reports the outcome as a process exit code. Picocli fills specFile from --spec-file before call
 * runs. call first warns when the configuration says inline examples are ignored, then hands the
 * file to the exporter. It maps success to 0 and any exception to 1, logging either the example
 * count and directory or the error message.
 */
package io.ralraro.openapi.export

import io.ralraro.core.RalraroConfig
import io.ralraro.core.examples.module.ExampleModule
import io.ralraro.core.loadRalraroConfig
import io.ralraro.core.log.logger
import io.ralraro.openapi.filtering.ExampleExporter
import picocli.CommandLine
import java.io.File
import java.util.concurrent.Callable

@CommandLine.Command(
    name = "export",
    mixinStandardHelpOptions = true,
    description = ["Export the inline examples from the contract file"],
)
class ExportExamplesCommand : Callable<Int> {
    @CommandLine.Option(
        names = ["--spec-file"],
        description = ["Specification file path"],
        required = true,
    )
    lateinit var specFile: File

    private val exporter = ExampleExporter(ExampleModule())

    override fun call(): Int {
        warnIfInlineExamplesIgnored()

        return try {
            val (exportDir, exportedExamples) = exporter.export(specFile)
            logger.boundary()
            logger.log("Successfully Exported ${exportedExamples.size} examples to $exportDir")
            0
        } catch (e: Exception) {
            logger.boundary()
            logger.log("Failed while exporting the inline examples from ${specFile.name}:${System.lineSeparator()}${e.message}")
            1
        }
    }

    private fun warnIfInlineExamplesIgnored() {
        // A config that fails to load falls back to a default RalraroConfig, so this check never
        // stops the export.
        val config = runCatching { loadRalraroConfig() }.getOrElse { RalraroConfig() }
        if (config.getIgnoreInlineExamples() == true) {
            logger.log("WARNING: Inline examples are being ignored because ignoreInlineExamples \\ IGNORE_INLINE_EXAMPLES is enabled")
        }
    }
}

/*
 * Implements a picocli subcommand that exports the inline examples of a contract file and reports
 * the outcome through the exit code. After picocli fills specFile, call warns if the config
 * ignores inline examples, then hands the file to the exporter and logs either the count and
 * target directory or the failure.
 */
package io.ralraro.openapi.examples.validate

import io.ralraro.core.RalraroConfig
import io.ralraro.core.examples.module.ExampleModule
import io.ralraro.core.loadRalraroConfig
import io.ralraro.core.log.logger
import io.ralraro.openapi.internal.tree.examples.actions.ExampleExporter
import picocli.CommandLine
import java.io.File
import java.util.concurrent.Callable

@CommandLine.Command(
    name = "export",
    mixinStandardHelpOptions = true,
    description = ["Export the inline examples from the contract file"]
)
class ExportCommand : Callable<Int> {
    @CommandLine.Option(names = ["--spec-file"], description = ["Specification file path"], required = true)
    lateinit var specFile: File

    /**
     * Built once per command instance; export returns a pair of the target directory path and the
     * collection of exported examples.
     */
    private val exporter = ExampleExporter(ExampleModule())

    override fun call(): Int {
        warnOnIgnoredInlineExamples()

        // Any Exception from the export becomes exit code 1 with its message logged, while success
        // returns 0.
        return try {
            val (targetDirPath, examplesExported) = exporter.export(specFile)

            logger.boundary()
            logger.log("Successfully Exported ${examplesExported.size} examples to $targetDirPath")
            0
        } catch (exception: Exception) {
            logger.boundary()
            logger.log("Failed while exporting the inline examples from ${specFile.name}:${System.lineSeparator()}${exception.message}")
            1
        }
    }

    private fun warnOnIgnoredInlineExamples() {
        // A missing or unreadable config falls back to the default RalraroConfig, so this check
        // cannot abort the command.
        val config = kotlin.runCatching { loadRalraroConfig() }.getOrDefault(RalraroConfig())
        if (config.ignoreInlineExamples) {
            logger.log("WARNING: Inline examples are being ignored because ignoreInlineExamples \\ IGNORE_INLINE_EXAMPLES is enabled")
        }
    }
}

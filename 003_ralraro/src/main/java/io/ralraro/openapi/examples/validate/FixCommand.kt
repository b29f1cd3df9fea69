/*
 * Implements the picocli fix subcommand, which repairs the external JSON examples of a contract.
 * call checks the spec file, publishes the dictionary path if one is given, and parses the
 * contract once into a Feature. It then walks the examples directory and runs the fixer on each
 * JSON file. Every file yields a FixResult, failures included, and reportResults groups these by
 * status, logs each group and the totals, and turns them into the exit code.
 */
package io.ralraro.openapi.examples.validate

import io.ralraro.core.Feature
import io.ralraro.core.examples.module.ExampleModule
import io.ralraro.core.examples.module.ExampleValidationModule
import io.ralraro.core.log.logger
import io.ralraro.core.parseContractFileToFeature
import io.ralraro.core.utilities.exceptionCauseMessage
import io.ralraro.core.utilities.exitWithMessage
import io.ralraro.openapi.internal.tree.examples.actions.ExampleFixer
import io.ralraro.openapi.internal.tree.examples.actions.FixResult
import io.ralraro.openapi.internal.tree.examples.actions.FixStatus
import picocli.CommandLine
import java.io.File
import java.util.concurrent.Callable

@CommandLine.Command(
    name = "fix",
    mixinStandardHelpOptions = true,
    description = ["Fix the invalid external examples"]
)
class FixCommand(@field:CommandLine.Mixin private val options: FixOptions = FixOptions()) : Callable<Int> {
    private val fixer = ExampleFixer(ExampleValidationModule())

    override fun call(): Int {
        checkSpecFileExists()

        // When --dictionary is given, its path is stored in the RALRARO_STUB_DICTIONARY system
        // property before the contract is parsed; without it the property is left as it was.
        options.dictionaryFile?.let {
            System.setProperty("RALRARO_STUB_DICTIONARY", it.path)
        }

        val feature = parseContractFileToFeature(options.specFile)

        val examplesDir = options.examplesDir
            ?: ExampleModule().defaultExternalExampleDirFrom(options.specFile)

        logger.log("Fixing examples in the directory '${examplesDir.name}'...")

        // walk descends into subdirectories too, and toList forces the lazy sequence so every file
        // is fixed before any result is reported.
        return examplesDir
            .walk()
            .filter(jsonFileFilter)
            .map { fixFile(feature, it) }
            .toList()
            .let(::reportResults)
    }

    /**
     * Turning any exception into a FAILED result keeps one broken file from stopping the rest of
     * the run.
     */
    private fun fixFile(feature: Feature, file: File): FixResult = try {
        fixer.fix(feature, file)
    } catch (e: Exception) {
        FixResult(FixStatus.FAILED, file.name, e)
    }

    private fun checkSpecFileExists() {
        if (!options.specFile.exists())
            exitWithMessage("Provided specification file ${options.specFile.name} does not exist.")
    }

    private fun filterByStatus(results: List<FixResult>, status: FixStatus): List<FixResult> {
        return results.filter { it.status == status }
    }

    private fun reportResults(results: List<FixResult>): Int {
        val skipped = filterByStatus(results, FixStatus.SKIPPED)
        val succeeded = filterByStatus(results, FixStatus.SUCCEDED)
        val failed = filterByStatus(results, FixStatus.FAILED)

        if(succeeded.isNotEmpty()) {
            logger.log("${System.lineSeparator()}Examples fixed successfully: ")
            succeeded.forEachIndexed { index, result ->
                logger.log("\t${index + 1}. The example '${result.name}' is fixed.")
            }
        }

        if (skipped.isNotEmpty()) {
            logger.log("${System.lineSeparator()}Skipped examples: ")
            skipped.forEachIndexed { index, result ->
                logger.log("\t${index + 1}. Skipping the example '${result.name}' as it is already valid.")
            }
        }

        if (failed.isNotEmpty()) {
            logger.log("${System.lineSeparator()}Examples for which the fix operation failed: ")
            failed.forEachIndexed { index, result ->
                val e = result.error ?: Exception("Unknown error")
                val exceptionCauseMessage = exceptionCauseMessage(e)
                logger.log("\t${index + 1}." + " An error occurred while fixing '${result.name}': $exceptionCauseMessage")
            }
        }

        logger.log(System.lineSeparator())
        logger.log("Examples fixed: ${succeeded.size}")
        logger.log("Examples skipped: ${skipped.size}")
        logger.log("Examples failed to be fixed: ${failed.size}")

        // The exit code is 1 only when some file failed; skipped files, and a directory with no
        // JSON files, still give 0.
        return if(failed.isEmpty()) 0 else 1
    }

    private object jsonFileFilter: (File) -> Boolean {
        /**
         * The extension check is exact and case-sensitive, so a file named a.JSON is not fixed.
         */
        override fun invoke(file: File): Boolean = file.isFile && file.extension == "json"
    }
}

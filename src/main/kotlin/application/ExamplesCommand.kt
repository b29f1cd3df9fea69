/*
 * Validates one spec's examples from the command line. The spec is parsed first, then its inline
 * examples and every example file in the examples folder are checked against it, and each result
 * is logged. The files that pass are handed to the after-loading hooks. The exit code is 0 only
 * when no example failed and the hook result succeeded, and a missing or unreadable spec returns 1
 * before any example is read.
 */
package application

import io.ralraro.core.Feature
import io.ralraro.core.Result
import io.ralraro.core.examples.module.ExampleModule
import io.ralraro.core.examples.module.ExampleValidationModule
import io.ralraro.core.lifecycle.ExamplesUsedFor
import io.ralraro.core.lifecycle.LifecycleHooks
import io.ralraro.core.log.logger
import io.ralraro.core.parseContractFileToFeature
import io.ralraro.core.utilities.exceptionCauseMessage
import io.ralraro.mock.ScenarioStub
import io.ralraro.openapi.support.displayPath
import picocli.CommandLine
import java.io.File
import java.util.concurrent.Callable

class ExamplesCommand {
    /**
     * Checks the spec's inline examples and the example files of its examples folder against the
     * spec, then hands the valid ones to the after-loading hooks (e.g. competing examples).
     */
    class Validate : Callable<Int> {
        /**
         * Picocli rejects the command line when this option is absent, so call can read the
         * lateinit field directly.
         */
        @CommandLine.Option(names = ["--spec-file", "--contract-file"], required = true, description = ["Specification file path"])
        lateinit var specFile: File

        /**
         * When absent, call asks ExampleModule for the default examples folder of the spec file.
         */
        @CommandLine.Option(names = ["--examples-dir", "--examples"], required = false, description = ["Examples directory Path, defaults to <spec-file-name>_examples"])
        var examplesDir: File? = null

        override fun call(): Int {
            if (!specFile.exists()) {
                logger.log("Could not find file ${specFile.path}")
                return 1
            }
            // The return inside the catch leaves call itself, so a parse failure is logged with
            // its cause and ends the run with 1.
            val feature = try {
                parseContractFileToFeature(specFile)
            } catch (e: Exception) {
                logger.log("Could not read ${specFile.path}: ${exceptionCauseMessage(e)}")
                return 1
            }
            val validation = ExampleValidationModule()
            // Each request and response pair under an example name gives its own entry, so a name
            // with two pairs is reported twice under the same label.
            val inlineResults = feature.stubsFromExamples.flatMap { (name, stubs) ->
                stubs.map { (request, response) -> "example named '$name' in spec '${feature.name}'" to validation.validateExample(feature, ScenarioStub(request, response)) }
            }
            val files = ExampleModule().exampleFilesIn(examplesDir ?: ExampleModule().defaultExternalExampleDirFrom(specFile))
            // Each entry is ((label, result), stub). A file that cannot be read gets a Failure
            // result and a null stub, so it counts as invalid and never reaches the hooks.
            val fileResults = files.map { file ->
                val example = runCatching { ScenarioStub.readFromFile(file) }
                "example in file '${file.path.displayPath()}'" to example.fold(
                    { validation.validateExample(feature, it) },
                    { Result.Failure("Could not read the example: ${exceptionCauseMessage(it)}") },
                ) to example.getOrNull()
            }

            // Inline results are reported first, then file results in the order the folder listing
            // gave.
            val results = inlineResults + fileResults.map { it.first }
            results.forEach { (source, result) -> report(source, result) }

            // Only valid file examples go to the hooks; inline examples are validated and counted
            // but not passed on.
            val validExamples = fileResults.filter { it.first.second.isSuccess() }.mapNotNull { it.second }
            val hookResult = LifecycleHooks.afterLoadingStaticExamples.call(ExamplesUsedFor.Validation, listOf<Pair<Feature, List<ScenarioStub>>>(feature to validExamples))

            // For example, 3 inline and 2 file examples with one failure log "valid: 4, invalid:
            // 1" and return 1.
            val invalid = results.count { !it.second.isSuccess() }
            logger.boundary()
            logger.log("Examples valid: ${results.size - invalid}, invalid: $invalid")
            return if (invalid == 0 && hookResult.isSuccess()) 0 else 1
        }

        private fun report(source: String, result: Result) {
            if (result.isSuccess()) {
                logger.log("The $source is valid.")
            } else {
                logger.log("The $source has the following errors:")
                logger.withIndentation(2) { logger.log(result.reportString()) }
            }
        }
    }
}

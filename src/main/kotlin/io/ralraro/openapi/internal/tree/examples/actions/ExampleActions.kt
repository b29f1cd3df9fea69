/*
 * Generates, fixes and exports example files for a specification. ExampleGenerator parses the
 * spec, reads the examples already present and writes a new file only for scenarios that none of
 * them match. ExampleFixer rewrites an invalid example through its matching scenario, and
 * ExampleExporter writes the spec's inline examples out. All three write through
 * ScenarioStub.writeTo, so every file has the same JSON shape.
 */
package io.ralraro.openapi.internal.tree.examples.actions

import io.ralraro.core.Feature
import io.ralraro.core.Scenario
import io.ralraro.core.examples.module.ExampleModule
import io.ralraro.core.examples.module.ExampleValidationModule
import io.ralraro.core.examples.server.ScenarioFilter
import io.ralraro.core.log.logger
import io.ralraro.core.parseContractFileToFeature
import io.ralraro.core.pattern.ContractException
import io.ralraro.mock.ScenarioStub
import java.io.File

/**
 * Example: POST /orders/items with status 201 gives "orders_items_POST_201.json"; the path "/"
 * trims to empty and gives "root_GET_200.json".
 */
private fun Scenario.exampleFileName(): String =
    "${path.trim('/').replace(Regex("[^A-Za-z0-9]+"), "_").ifEmpty { "root" }}_${method}_$status.json"

/**
 * Writes one example file per operation's 2xx response (extensive: per declared response) into
 * the spec's examples folder; an operation that already has a valid example there is skipped.
 */
class ExampleGenerator(private val exampleModule: ExampleModule, private val extensive: Boolean) {
    fun generate(specFile: File, exampleFilter: ScenarioFilter, shouldAllowOnlyMandatoryKeys: Boolean): List<File> {
        val feature = parseContractFileToFeature(specFile)
        val examplesDir = exampleModule.defaultExternalExampleDirFrom(specFile)
        // Files that fail to read are ignored rather than stopping generation.
        val existing = exampleModule.exampleFilesIn(examplesDir).mapNotNull { runCatching { ScenarioStub.readFromFile(it) }.getOrNull() }
        // This resolver is used only for generating; matching against existing examples below uses
        // the spec's own resolver.
        val resolver = feature.resolver.withOnlyMandatoryKeys(shouldAllowOnlyMandatoryKeys)

        // Without extensive, only 2xx scenarios are kept, then only the first per method and path
        // in spec order, so two 2xx responses on one operation give one file.
        val scenarios = feature.scenarios.filter(exampleFilter::matches)
            .filter { extensive || it.status in 200..299 }
            .let { if (extensive) it else it.distinctBy { scenario -> scenario.method to scenario.path } }

        return scenarios.mapNotNull { scenario ->
            val present = existing.firstOrNull { scenario.matches(it, feature.resolver).isSuccess() }
            if (present != null) {
                logger.log("Example exists for ${scenario.name}: ${present.filePath}")
                return@mapNotNull null
            }
            val file = examplesDir.resolve(scenario.exampleFileName())
            scenario.generate(resolver).writeTo(file)
            logger.log("Created example for ${scenario.name}: ${file.path}")
            file
        }.also { logger.log("${System.lineSeparator()}Examples created: ${it.size}") }
    }
}

enum class FixStatus { SUCCEDED, SKIPPED, FAILED }

data class FixResult(val status: FixStatus, val name: String, val error: Throwable? = null)

/** Mends an example file in place: values that fit the spec stay, the others are made anew. */
class ExampleFixer(private val validationModule: ExampleValidationModule) {
    /**
     * A valid example is left as it is and reported as SKIPPED.
     */
    fun fix(feature: Feature, file: File): FixResult {
        val example = ScenarioStub.readFromFile(file)
        if (validationModule.validateExample(feature, example).isSuccess()) return FixResult(FixStatus.SKIPPED, file.name)
        // An example that no operation fits cannot be fixed, so this throws instead of returning a
        // result.
        val scenario = feature.scenarioFor(example)
            ?: throw ContractException("No operation in the specification matches ${example.request.method} ${example.request.path} with status ${example.response.status}")
        scenario.fix(example, feature.resolver).writeTo(file)
        return FixResult(FixStatus.SUCCEDED, file.name)
    }
}

/** Writes the spec's inline (named) examples out as example files, one per example name and response. */
class ExampleExporter(private val exampleModule: ExampleModule) {
    fun export(specFile: File): Pair<String, List<File>> {
        val feature = parseContractFileToFeature(specFile)
        val examplesDir = exampleModule.defaultExternalExampleDirFrom(specFile)
        val files = feature.stubsFromExamples.flatMap { (name, stubs) ->
            stubs.mapIndexed { index, (request, response) ->
                val fileName = if (stubs.size == 1) name else "${name}_${index + 1}"
                // Characters other than letters, digits, underscore, dot and hyphen become
                // underscores, so "new order" is written as new_order.json.
                examplesDir.resolve("${fileName.replace(Regex("[^A-Za-z0-9_.-]+"), "_")}.json").also { ScenarioStub(request, response).writeTo(it) }
            }
        }
        return examplesDir.path to files
    }
}

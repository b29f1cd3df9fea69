/*
 * Inlines example files into an OpenAPI contract and writes the result to a new file beside it.
 * ExampleInliner parses the contract and loads examples from a given or module-derived directory.
 * It validates all of them before writing anything. For each scenario it takes the matching
 * examples and passes their path, query and header values, plus request and response bodies, to
 * one ExampleWriter owned by the instance. That writer is rendered once at the end of inline.
 */
package io.ralraro.openapi.examples.inline

import io.ralraro.conversions.ExampleFromFile
import io.ralraro.core.Feature
import io.ralraro.core.Resolver
import io.ralraro.core.Scenario
import io.ralraro.core.examples.module.ExampleModule
import io.ralraro.core.examples.module.ExampleValidationModule
import io.ralraro.core.log.logger
import io.ralraro.core.parseContractFileToFeature
import io.ralraro.core.pattern.ContractException
import io.ralraro.core.pattern.ExactValuePattern
import io.ralraro.core.pattern.Pattern
import io.ralraro.core.pattern.withoutOptionality
import io.ralraro.core.value.StringValue
import io.ralraro.core.value.Value
import java.io.File

class ExampleInliner(
    private val contractFile: File,
    private val exampleModule: ExampleModule,
    private val exampleValidationModule: ExampleValidationModule
) {
    /**
     * Built from the contract file and kept for the instance; every writeEntry and writeBody call
     * made during inline goes here, and render() yields the text written to the output file.
     */
    private val updater = ExampleWriter(contractFile)

    /**
     * A null examplesDir falls back to the module's directory for the contract; an invalid example
     * throws before anything is written, so no output file is produced.
     */
    fun inline(examplesDir: File? = null): File {
        val contract = parseContractFileToFeature(contractFile)
        val (exDir, examples) = loadExamples(contractFile, examplesDir)
        validateExamples(contract, exDir, examples)
        contract.scenarios.forEach { scenario ->
            existingExamples(scenario, contract, examples).forEach { importExample(scenario, it) }
        }
        // The output goes in the contract's canonical parent directory, e.g. api.yaml becomes
        // api-updated.yaml; writeText replaces any existing file of that name and the source
        // contract is not written.
        val outFile = contractFile.canonicalFile.parentFile.resolve("${contractFile.nameWithoutExtension}-updated.${contractFile.extension}")

        // The count covers every loaded example, including ones that matched no scenario.
        logger.log("Updating ${contractFile.name} with ${examples.size} example(s)")
        outFile.writeText(updater.render())
        logger.log("Updating openAPI write to ${outFile.canonicalPath}")
        return outFile
    }

    private fun validateExamples(
        contract: Feature,
        exDir: File,
        examples: List<ExampleFromFile>
    ) {
        // The whole list of files is validated together, so one failing example aborts the entire
        // inline.
        if (!exampleValidationModule.validateExamples(contract, examples.map { it.file }).success) {
            throw ContractException("Examples specified in the directory are invalid, please fix the examples before inlining", exDir.canonicalPath)
        }
    }

    private fun importExample(scenario: Scenario, example: ExampleFromFile) {
        logger.log("Importing ${example.file.name} into ${scenario.apiIdentifier}")
        // The sanitized name is computed once, so an example's request entries, response entries
        // and bodies are all written under the same name.
        val exampleName = sanitize(example.testName)
        // For each body type, parameter entries are written before the body.
        ExampleBodyType.entries.forEach { type ->
            logger.debug("Processing ${example.testName} for ${type.name}")
            val entries = collectEntries(example, scenario, type)
            for(entry in entries) {
                updater.writeEntry(scenario, exampleName, entry, type)
            }

            // An example without a body for this type writes only its parameter entries.
            bodyFor(example, type)?.let { body ->
                updater.writeBody(scenario, type, exampleName, body)
            }
        }
    }

    private fun bodyFor(example: ExampleFromFile, type: ExampleBodyType): Value? {
        return when(type) {
            ExampleBodyType.REQUEST -> example.requestBody
            ExampleBodyType.RESPONSE -> example.responseBody
        } 
    }

    private fun collectEntries(example: ExampleFromFile, scenario: Scenario, type: ExampleBodyType): List<ExampleEntry> {
        return when(type) {
            // Request entries come in path, query, header order; responses carry only headers.
            ExampleBodyType.REQUEST -> pathEntries(example, scenario) + queryEntries(example, scenario) + requestHeaderEntries(example, scenario)
            ExampleBodyType.RESPONSE -> responseHeaderEntries(example, scenario)
        }
    }

    private fun pathEntries(example: ExampleFromFile, scenario: Scenario): List<ExampleEntry> {
        val path = example.request.path ?: return emptyList()
        val pathPattern = scenario.httpRequestPattern.httpPathPattern ?: return emptyList()
        // Blank pieces from leading or trailing slashes are dropped before zipping, e.g.
        // "/orders/42" gives ["orders", "42"]; zip pairs segments by position and stops at the
        // shorter list. Only segments whose pattern is an ExactValuePattern and has a key are
        // kept.
        val pathValues = pathPattern.pathSegmentPatterns.zip(path.split("/").filter { it.isNotEmpty() }).mapNotNull { (pattern, segment) ->
            val exactPattern = pattern.pattern as? ExactValuePattern ?: return@mapNotNull null
            val key = pattern.key ?: return@mapNotNull null
            // If parsing fails, the raw segment is kept as a string.
            val parsed = runCatching { exactPattern.parse(segment, scenario.resolver) }.getOrDefault(StringValue(segment))
            key to parsed
        }.toMap()
        return pathValues.entries.map { ExampleEntry.create(ParamLocation.PATH, it) }
    }

    private fun requestHeaderEntries(example: ExampleFromFile, scenario: Scenario): List<ExampleEntry> {
        // Header values arrive as plain strings and are wrapped so parseParams can try typed
        // parsing.
        val headers = example.request.headers.mapValues { StringValue(it.value) }
        return parseParams(headers, scenario.httpRequestPattern.headersPattern.pattern, scenario.resolver).entries.map { ExampleEntry.create(ParamLocation.HEADER, it) }
    }

    private fun responseHeaderEntries(example: ExampleFromFile, scenario: Scenario): List<ExampleEntry> {
        val headers = example.response.headers.mapValues { StringValue(it.value) }
        return parseParams(headers, scenario.httpResponsePattern.headersPattern.pattern, scenario.resolver).entries.map { ExampleEntry.create(ParamLocation.HEADER, it) }
    }

    private fun queryEntries(example: ExampleFromFile, scenario: Scenario): List<ExampleEntry> {
        val params = example.request.queryParams.asValueMap()
        val patterns = scenario.httpRequestPattern.httpQueryParamPattern.queryPatterns
        return parseParams(params, patterns, scenario.resolver).entries.map { ExampleEntry.create(ParamLocation.QUERY, it) }
    }

    private fun parseParams(params: Map<String, Value>, patterns: Map<String, Pattern>, resolver: Resolver): Map<String, Value> {
        // Keys are normalized with withoutOptionality so optional and required parameters are
        // matched by the same name used in the example.
        val withoutOptionalityPatterns = patterns.mapKeys { withoutOptionality(it.key) }
        val exampleParams = params.filterKeys { withoutOptionalityPatterns.containsKey(it) }
        // Iteration is over the contract's patterns, so example parameters the contract doesn't
        // declare are dropped, and declared ones absent from the example are skipped.
        return withoutOptionalityPatterns.mapNotNull { (key, pattern) ->
            val example = exampleParams[key]
            if (example == null) {
                logger.debug("Value $key not found in example params")
                return@mapNotNull null
            }
            // The value is reparsed from its string literal against the pattern to get a typed
            // value; on failure the example's own value is kept.
            key to runCatching { pattern.parse(example.toStringLiteral(), resolver) }.getOrDefault(example)
        }.toMap()
    }

    private fun loadExamples(contractFile: File, examplesDir: File? = null): Pair<File, List<ExampleFromFile>> {
        val exampDir = examplesDir ?: exampleModule.getExamplesDirPath(contractFile)
        val examples = exampleModule.getExamplesFromDir(exampDir)
        logger.log("Importing Examples from ${exampDir.path} into ${contractFile.name}")
        logger.debug("Found ${examples.size} example(s)")

        return exampDir to examples
    }

    private fun existingExamples(scenario: Scenario, contractFeature: Feature, examples: List<ExampleFromFile>): List<ExampleFromFile> {
        // Each result is a pair whose first element is the matching example; only that part is
        // used.
        return exampleModule.getExistingExampleFiles(contractFeature, scenario, examples).map { it.first }
    }

    // Replaces characters not allowed in an example name and collapses repeated separators
    @Suppress("SameParameterValue")
    private fun sanitize(value: String, separator: Char = '_'): String {
        // Example: "order #1" becomes "order__1" after replacement and then "order_1" after
        // collapsing.
        return value
            .replace(Regex("[^a-zA-Z0-9._-]")) { "$separator" }
            .replace(Regex("$separator+"), "$separator")
    }
}

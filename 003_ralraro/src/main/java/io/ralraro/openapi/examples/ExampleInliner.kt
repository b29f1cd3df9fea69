/*
 * Inlines example files into an OpenAPI contract. updateContract parses the contract into a
 * feature, loads the examples, validates them, and imports each example into every scenario that
 * exampleModule matches it to. importExample records parameters and bodies in the shared
 * openApiWriter, which is built from the same contract file. That writer is serialised only once,
 * after all imports, into a sibling file rather than the input contract.
 */
package io.ralraro.openapi.examples

import io.ralraro.conversions.ExampleFromFile
import io.ralraro.core.FailureReason
import io.ralraro.core.Feature
import io.ralraro.core.NoBodyPattern
import io.ralraro.core.Resolver
import io.ralraro.core.Result
import io.ralraro.core.Scenario
import io.ralraro.core.examples.module.ExampleModule
import io.ralraro.core.examples.module.ExampleValidationModule
import io.ralraro.core.examples.module.ValidationResults
import io.ralraro.core.log.logger
import io.ralraro.core.parseContractFileToFeature
import io.ralraro.core.pattern.ContractException
import io.ralraro.core.pattern.ExactValuePattern
import io.ralraro.core.pattern.Pattern
import io.ralraro.core.pattern.withoutOptionality
import io.ralraro.core.value.StringValue
import io.ralraro.core.value.Value
import io.ralraro.core.value.emptyString
import java.io.File

class ExampleInliner(
    private val contractFile: File,
    private val exampleModule: ExampleModule,
    private val validationModule: ExampleValidationModule
) {
    /**
     * Collects every imported example; its JSON is read only at the end of updateContract, so all
     * imports must run before that write.
     */
    private val openApiWriter = ExampleDocument(contractFile)

    fun updateContract(examplesDir: File? = null, removeIdentifierMismatches: Boolean = false): File {
        val feature = parseContractFileToFeature(contractFile)
        val (contractDir, examples) = loadExamples(contractFile, examplesDir)
        // Either returns the examples to inline or throws ContractException, so no file is written
        // when invalid examples remain.
        val examplesToInline = validateExamples(feature, contractDir, examples, removeIdentifierMismatches)

        feature.scenarios.forEach { scenario ->
            existingExamples( scenario, feature, examplesToInline).forEach {
                importExample(scenario, it)
            }
        }

        // For api.yaml this resolves to api-updated.yaml in the contract's canonical directory;
        // writeText replaces any file already there.
        val contractFileToWriteTo =
            contractFile.canonicalFile.parentFile.resolve("${contractFile.nameWithoutExtension}-updated.${contractFile.extension}")

        // The count is of examples that passed validation, not of examples actually matched to a
        // scenario.
        logger.log("Updating ${contractFile.name} with ${examplesToInline.size} example(s)")
        contractFileToWriteTo.writeText(openApiWriter.toJsonString())
        logger.log("Updating openAPI write to ${contractFileToWriteTo.canonicalPath}")

        return contractFileToWriteTo
    }

    private fun validateExamples(
        feature: Feature,
        examplesDir: File,
        examples: List<ExampleFromFile>,
        removeIdentifierMismatches: Boolean
    ): List<ExampleFromFile> {
        // Results are keyed by file path, which is why the filter at the end compares against
        // it.file.path.
        val results = validationModule.validateExamples(feature, examples.map { it.file })
        if (results.success) return examples

        // Failures are dropped only when the flag is set and the failure carries an
        // IdentifierMismatch reason; any other failure still blocks inlining.
        val mismatchesToIgnore = when {
            !removeIdentifierMismatches -> listOf()
            else -> results.exampleValidationResults.filter {
                val (_, result) = it; result is Result.Failure && result.hasReason(FailureReason.IdentifierMismatch)
            }.keys.toList()
        }

        // Validation is re-checked with the ignored files removed; if it now passes, those files
        // are left out of the inlined examples.
        if (results.withoutKeys(mismatchesToIgnore).success) return examples.filterNot {
            mismatchesToIgnore.contains(it.file.path)
        }

        throw ContractException("Examples specified in the directory are invalid, please fix the examples before inlining", breadCrumb = examplesDir.canonicalPath)
    }

    private fun importExample(scenario: Scenario, example: ExampleFromFile) {
        logger.log("Importing ${example.file.name} into ${scenario.apiIdentifier}")
        // For example, "get user/200" becomes "get_user_200", and that name is used for both the
        // parameter and the body entries.
        val testname = sanitizeName(example.testName)

        // For each part, the parameters are reported first and then the body; a null body skips
        // only putExample for that part.
        HttpPart.entries.forEach { part ->
            logger.debug("Processing ${example.testName} for ${part.name}")

            entriesForPart(example, scenario, part).forEach { param ->
                openApiWriter.checkParameter(scenario, testname, param, part)
            }

            val value = valueForPart(example, part, scenario) ?: return@forEach
            openApiWriter.putExample(scenario, part, testname, value)
        }
    }

    private fun valueForPart(example: ExampleFromFile, part: HttpPart, scenario: Scenario): Value? {
        return when (part) {
            HttpPart.REQUEST -> bodyValue(scenario.httpRequestPattern.body, example.requestBody)
            HttpPart.RESPONSE -> bodyValue(scenario.httpResponsePattern.body, example.responseBody)
        }
    }

    private fun bodyValue(pattern: Pattern, value: Value): Value? {
        return when (pattern) {
            is NoBodyPattern -> if (value == emptyString) null else value
            else -> value
        }
    }

    private fun entriesForPart(example: ExampleFromFile, scenario: Scenario, part: HttpPart): List<Param> {
        return when (part) {
            HttpPart.REQUEST -> pathEntries(example, scenario) + queryEntries(example, scenario) + requestHeaderEntries(example, scenario)
            HttpPart.RESPONSE -> responseHeaderEntries(example, scenario)
        }
    }

    private fun pathEntries(example: ExampleFromFile, scenario: Scenario): List<Param> {
        val path = example.request.path ?: return emptyList()
        val pathPattern = scenario.httpRequestPattern.httpPathPattern ?: return emptyList()

        val pathSegments = pathPattern.pathSegmentPatterns
        // "/users/42" yields ["users", "42"]; leading, trailing or doubled slashes leave no empty
        // segments.
        val pathValues = path.split("/").filter { it.isNotEmpty() }

        // zip pairs segments by position and stops at the shorter list; toMap keeps the last value
        // if two segments share a key.
        return pathSegments
            .zip(pathValues)
            .mapNotNull { (pattern, value) ->
                val key = pattern.key
                if (pattern.pattern !is ExactValuePattern || key == null) return@mapNotNull null
                // If the pattern cannot parse the segment, the raw text is kept as a StringValue.
                key to (runCatching { pattern.pattern.parse(value, scenario.resolver) }.getOrElse { StringValue(value) })
            }.toMap().map {
                Param.factory.create(ParamLocation.PATH, it)
            }
    }

    private fun requestHeaderEntries(example: ExampleFromFile, scenario: Scenario): List<Param> {
        // Headers are wrapped as strings, and matchParams parses them with their pattern where it
        // can.
        val exampleHeaders = example.request.headers.mapValues { StringValue(it.value) }
        val headerPattern = scenario.httpRequestPattern.headersPattern.pattern
        return matchParams(exampleHeaders, headerPattern, scenario.resolver).map {
            Param.factory.create(ParamLocation.HEADER, it)
        }
    }

    private fun responseHeaderEntries(example: ExampleFromFile, scenario: Scenario): List<Param> {
        val responseHeaders = example.response.headers.mapValues { StringValue(it.value) }
        val headerPattern = scenario.httpResponsePattern.headersPattern.pattern
        return matchParams(responseHeaders, headerPattern, scenario.resolver).map {
            Param.factory.create(ParamLocation.HEADER, it)
        }
    }

    private fun queryEntries(example: ExampleFromFile, scenario: Scenario): List<Param> {
        // Query values come as a value map, so they share the same matching and parsing path as
        // headers.
        val exampleParams = example.request.queryParams.asValueMap()
        val queryPatterns = scenario.httpRequestPattern.httpQueryParamPattern.queryPatterns

        return matchParams(exampleParams, queryPatterns, scenario.resolver).map {
            Param.factory.create(ParamLocation.QUERY, it)
        }
    }

    // Pairs each pattern with the example's value, parsed by the pattern where possible
    private fun matchParams(
        exampleParams: Map<String, Value>,
        patterns: Map<String, Pattern>,
        resolver: Resolver
    ): Map<String, Value> {
        // Pattern keys may carry an optionality marker; stripping it lets plain example keys
        // match. Example keys with no pattern and patterns with no example value are both dropped.
        val patternsWithoutOptionality = patterns.mapKeys { (key, _) -> withoutOptionality(key) }
        val filteredParams = exampleParams.filterKeys { patternsWithoutOptionality.containsKey(it) }
        return patternsWithoutOptionality.mapNotNull { (key, pattern) ->
            val value = filteredParams[key]
            if (value == null) {
                logger.debug("Value $key not found in example params")
                return@mapNotNull null
            }

            // When parsing the literal throws, the unparsed example value is kept, so a value that
            // the pattern rejects is still recorded as given.
            key to (runCatching { pattern.parse(value.toStringLiteral(), resolver) }.getOrElse { value })
        }.toMap()
    }

    private fun loadExamples(contractFile: File, examplesDir: File? = null): Pair<File, List<ExampleFromFile>> {
        // When no directory is passed, it falls back to the directory that exampleModule derives
        // from the contract file. The returned directory also serves as the breadcrumb in the
        // validation error.
        val examplesDir = examplesDir ?: exampleModule.getExamplesDirPath(contractFile)
        val examples = exampleModule.getExamplesFromDir(examplesDir)
        logger.log("Importing Examples from ${examplesDir.path} into ${contractFile.name}")

        logger.debug("Found ${examples.size} example(s)")
        return examplesDir to examples
    }

    private fun existingExamples(
        scenario: Scenario,
        feature: Feature,
        examples: List<ExampleFromFile>
    ): List<ExampleFromFile> {
        // The module returns pairs, and only the example file from each pair is kept.
        return exampleModule.getExistingExampleFiles(feature, scenario, examples).map { it.first }
    }

    // Replaces disallowed characters and collapses runs of the replacement character
    private fun sanitizeName(
        name: String,
        replaceChar: Char = '_'
    ): String {
        // For example, "a b!!c" first becomes "a___c" and then "a_c"; underscores already present
        // in the name are collapsed in the same way.
        return name.replace("[^a-zA-Z0-9._-]".toRegex()) { replaceChar.toString() }.replace("$replaceChar+".toRegex(), replaceChar.toString())
    }
}

/**
 * Builds results with the given file paths removed and the overall result set to Success.
 */
private fun ValidationResults.withoutKeys(keys: List<String>) = ValidationResults(
    exampleValidationResults.minus(keys),
    Result.Success()
)

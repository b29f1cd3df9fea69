/*
 * Builds a dictionary of example values keyed by breadcrumb paths, by walking each scenario's
 * request and response patterns alongside matching example files or a single stub. A
 * DictionaryBuilder is threaded through nested folds as an accumulator: each step takes the
 * builder returned by the previous one and returns a new one. Requests are matched in the order
 * path, headers, query params, body; responses in the order headers, body. matchValue dispatches
 * by pattern type into object, list and any-of handlers, which recurse until a scalar match is
 * recorded through withDictionaryValue.
 */
package io.ralraro.openapi.dictionary

import io.ralraro.conversions.ExampleFromFile
import io.ralraro.core.BreadCrumb
import io.ralraro.core.FailureReason
import io.ralraro.core.Feature
import io.ralraro.core.HttpPathPattern
import io.ralraro.core.HttpRequest
import io.ralraro.core.HttpRequestPattern
import io.ralraro.core.HttpResponse
import io.ralraro.core.HttpResponsePattern
import io.ralraro.core.Resolver
import io.ralraro.core.Result.Failure
import io.ralraro.core.Scenario
import io.ralraro.core.URLPathSegmentPattern
import io.ralraro.core.actualMatch
import io.ralraro.core.defaultKeyCheck
import io.ralraro.core.noPatternKeyCheck
import io.ralraro.core.examples.module.ExampleModule
import io.ralraro.core.log.logger
import io.ralraro.core.pattern.AnyPattern
import io.ralraro.core.pattern.DeferredPattern
import io.ralraro.core.pattern.ExactValuePattern
import io.ralraro.core.pattern.IgnoreUnexpectedKeys
import io.ralraro.core.pattern.JSONObjectPattern
import io.ralraro.core.pattern.ListPattern
import io.ralraro.core.pattern.NullPattern
import io.ralraro.core.pattern.Pattern
import io.ralraro.core.pattern.ScalarType
import io.ralraro.core.pattern.isPatternToken
import io.ralraro.core.pattern.resolvedHop
import io.ralraro.core.pattern.withoutOptionality
import io.ralraro.core.pattern.withoutPatternDelimiters
import io.ralraro.core.value.JSONArrayValue
import io.ralraro.core.value.JSONObjectValue
import io.ralraro.core.value.StringValue
import io.ralraro.core.value.Value
import io.ralraro.mock.ScenarioStub
import java.io.File

/**
 * The examples map seeds the dictionary through DictionaryBuilder.create, and exampleModule
 * supplies the example files to match.
 */
class ExampleGenerator(private val examples: Map<String, Value>, private val exampleModule: ExampleModule) {
    /**
     * Reads the example directory once, then folds over the scenarios, matching each scenario's
     * own example files into the running builder.
     */
    fun generate(feature: Feature, exampleDir: File): Map<String, Value> {
        val dictionaryBuilder = DictionaryBuilder.create(examples)

        val allExamplesFromDir = exampleModule.getExamplesFromDir(exampleDir)

        return feature.scenarios.fold(dictionaryBuilder) { modifiedBuilder, scenario ->
            val examplesForScenario = loadExistingExampleFiles(allExamplesFromDir, feature, scenario)

            processExampleFiles(examplesForScenario, scenario, modifiedBuilder)
        }.dictionary
    }

    /**
     * Unlike example files, a stub is matched with the scenario's resolver as is and without any
     * catch, so exceptions reach the caller.
     */
    fun applyScenarioStub(scenario: Scenario, dictionaryBuilder: DictionaryBuilder, scenarioStub: ScenarioStub): DictionaryBuilder {
        val afterRequest = matchRequest(
            scenario.httpRequestPattern,
            scenarioStub.requestElsePartialRequest(),
            scenario.resolver,
            dictionaryBuilder
        )

        return matchResponse(scenario.httpResponsePattern, scenarioStub.response(), scenario.resolver, afterRequest)
    }

    private fun loadExistingExampleFiles(
        allExamplesFromDir: List<ExampleFromFile>,
        feature: Feature,
        scenario: Scenario
    ): List<ExampleFromFile> {
        // Keeps only the first component of each entry returned by the module.
        return exampleModule.getExistingExampleFiles(feature, scenario, allExamplesFromDir)
            .map { (first) -> first }
    }

    private fun processExampleFiles(
        exampleFiles: List<ExampleFromFile>,
        scenario: Scenario,
        initialBuilder: DictionaryBuilder
    ): DictionaryBuilder {
        // Both request and response of every example use this resolver, whose key check ignores
        // unexpected keys.
        val resolver = ignoreUnexpectedKeys(scenario.resolver)

        // Each example starts from the builder left by the previous one; on an exception the
        // lambda returns that earlier builder, so the request values added through afterRequest
        // are also dropped.
        return exampleFiles.fold(initialBuilder) { builder, exampleFromFile ->
            try {
                val afterRequest =
                    matchRequest(scenario.httpRequestPattern, exampleFromFile.request, resolver, builder)
                matchResponse(scenario.httpResponsePattern, exampleFromFile.response, resolver, afterRequest)
            } catch (e: InvalidDictionaryValueException) {
                logger.log("Skipping example file ${exampleFromFile.file.path} due to an error:")

                logger.withIndentation(2) {
                    val message =
                        "Found a conflict in the dictionary at '${e.key}', so could not add the ${e.valueLabel} ${e.joinedValues}. Conflicts usually occur when multiple objects are declared inline in the specification, and both have a property with the same name, but different schemas, e.g. in one case the property has an object, in another it has a string. You can resolve this by extracting the object containing the property out into a schema in the specification."

                    logger.log(message)
                }

                logger.boundary()

                builder
            } catch (e: Throwable) {
                logger.log("Skipping example file ${exampleFromFile.file.path} due to an error: ${e.message}")
                builder
            }
        }
    }


    /**
     * A scenario without a path pattern leaves pathMatched null, so header matching starts from
     * the incoming builder.
     */
    private fun matchRequest(
        httpRequestPattern: HttpRequestPattern,
        request: HttpRequest,
        resolver: Resolver,
        builder: DictionaryBuilder
    ): DictionaryBuilder =
        httpRequestPattern.httpPathPattern?.let { matchPath(it, request.path, resolver, builder) }
            .let { pathMatched ->
                matchParams(
                    httpRequestPattern.headersPattern.pattern,
                    request.headers,
                    resolver,
                    pathMatched ?: builder,
                    BreadCrumb.PARAM_HEADER.value
                )
            }
            .let {
                // Query values are turned into unformatted strings so they can be parsed the same
                // way as header values.
                matchParams(
                    httpRequestPattern.httpQueryParamPattern.queryPatterns,
                    request.queryParams.asValueMap().mapValues { entry -> entry.value.toUnformattedString() },
                    resolver,
                    it,
                    BreadCrumb.PARAM_QUERY.value
                )
            }
            .let { afterParams ->
                val body = resolvedHop(httpRequestPattern.body, resolver)
                matchValue(body, request.body, resolver, afterParams)
            }

    private fun matchPath(
        httpPathPattern: HttpPathPattern,
        path: String?,
        resolver: Resolver,
        builder: DictionaryBuilder
    ): DictionaryBuilder {

        // A request without a path adds nothing.
        if (path == null) {
            return builder
        }

        // trim and split turn "/users/42/" into ["users", "42"]; zip stops at the shorter list, so
        // extra segments on either side are ignored. Literal segments with no key are skipped.
        return httpPathPattern.pathSegmentPatterns.zip(path.trim('/').split("/")).fold(builder) { acc, (pattern, segment) ->
            if (pattern.pattern is ExactValuePattern && pattern.key == null) {
                acc
            } else {
                // The segment is parsed with its own pattern so typed segments are stored as typed
                // values.
                val patternValue = try {
                    pattern.parse(segment, resolver)
                } catch (_: Throwable) {
                    // If segment is not parsable, set it as a string.
                    StringValue(segment)
                }
                matchValue(pattern, patternValue, resolver, acc, BreadCrumb.PARAM_PATH.with(pattern.key))
            }
        }
    }

    private fun matchResponse(
        httpResponsePattern: HttpResponsePattern,
        response: HttpResponse,
        resolver: Resolver,
        builder: DictionaryBuilder
    ): DictionaryBuilder =
        matchParams(
            httpResponsePattern.headersPattern.pattern,
            response.headers,
            resolver,
            builder,
            (BreadCrumb.RESPONSE + BreadCrumb.HEADER).value
        ).let {
            // The response body pattern is resolved one hop before matching, as the request body
            // is.
            val body = resolvedHop(httpResponsePattern.body, resolver)
            matchValue(body, response.body, resolver, it)
        }

    private fun matchMap(
        patterns: Map<String, Pattern>,
        values: Map<String, Value>,
        resolver: Resolver,
        builder: DictionaryBuilder,
        breadCrumb: String
    ): DictionaryBuilder {
        // Optional-key markers are stripped so pattern keys line up with plain value keys. The
        // fold runs over the patterns, so values without a pattern are ignored and patterns
        // without a value add nothing.
        val modifiedPatterns = patterns.mapKeys { withoutOptionality(it.key) }

        return modifiedPatterns.entries.fold(builder) { acc, (key, sPattern) ->
            values[key]?.let { value ->
                matchValue(sPattern, value, resolver, acc, "$breadCrumb.$key")
            } ?: acc
        }
    }

    private fun matchParams(
        patterns: Map<String, Pattern>,
        params: Map<String, String>,
        resolver: Resolver,
        builder: DictionaryBuilder,
        breadCrumb: String
    ): DictionaryBuilder = matchMap(patterns, parseParams(patterns, params, resolver), resolver, builder, breadCrumb)

    /**
     * Keeps only params whose key has a pattern and parses each one with it; when parsing throws,
     * the raw text is kept as a StringValue. For example, "limit=abc" against a numeric pattern
     * yields StringValue("abc"), which the scalar match can then reject.
     */
    private fun parseParams(
        patterns: Map<String, Pattern>,
        params: Map<String, String>,
        resolver: Resolver
    ): Map<String, Value> = patterns.mapKeys { withoutOptionality(it.key) }
        .let { modified ->
            params.mapNotNull { (key, value) ->
                if (modified.containsKey(key)) {
                    key to runCatching {
                        modified.getValue(key).parse(value, resolver)
                    }.getOrDefault(StringValue(value))
                } else {
                    null
                }
            }
        }.toMap()

    private fun matchValue(
        pattern: Pattern,
        value: Value,
        resolver: Resolver,
        builder: DictionaryBuilder,
        breadCrumb: String? = null
    ): DictionaryBuilder {
        // Without an explicit breadcrumb the key comes from the pattern's typeAlias with
        // delimiters removed, or from "*" when there is no alias, so values are stored under the
        // schema name rather than the property path.
        val bcOrDefault = breadCrumb ?: withoutPatternDelimiters(pattern.typeAlias ?: "*")
        return matchByPatternType(pattern, value, resolver, builder, bcOrDefault)
    }

    private fun matchResolvedValue(
        pattern: Pattern,
        value: Value,
        resolver: Resolver,
        breadCrumb: String,
        builder: DictionaryBuilder
    ): DictionaryBuilder {
        val resolvedPattern = resolvedHop(pattern, resolver)
        // Only scalar or path-segment patterns record anything, and never for values that are
        // pattern tokens; the value must also match under the stricter actual-match resolver.
        if (resolvedPattern.isScalarOrPathSegment() && !isPatternToken(value)) {
            val matches = resolvedPattern.matches(value, withActualMatch(resolver))
            if (matches is Failure) return builder

            // The unresolved pattern is passed on, not the hop-resolved one.
            return builder.withDictionaryValue(pattern, value, resolver, breadCrumb)
        }
        return builder
    }

    private fun matchByPatternType(
        pattern: Pattern,
        value: Value,
        resolver: Resolver,
        builder: DictionaryBuilder,
        breadCrumb: String = ""
    ): DictionaryBuilder = when (pattern) {
        is JSONObjectPattern -> matchJsonObject(pattern, value, resolver, builder, breadCrumb)
        is ListPattern -> matchList(pattern, value, resolver, builder, breadCrumb)
        is AnyPattern -> matchAny(pattern, value, resolver, builder, breadCrumb)
        else -> matchResolvedValue(pattern, value, resolver, breadCrumb, builder)
    }

    private fun matchJsonObject(
        pattern: JSONObjectPattern,
        value: Value,
        resolver: Resolver,
        builder: DictionaryBuilder,
        breadCrumb: String = ""
    ): DictionaryBuilder {
        // A non-object value against an object pattern adds nothing.
        if (value !is JSONObjectValue) return builder
        return value.jsonObject.entries.fold(builder) { acc, (key, entryValue) ->
            val sPattern = pattern.pattern[key] ?: pattern.pattern["$key?"]
            if (sPattern != null) {
                val newBreadcrumb = if (breadCrumb.isEmpty()) key else "$breadCrumb.$key"

                // A property holding a deferred collection is matched without a breadcrumb, so its
                // entries are keyed by the referenced schema's alias.
                if (sPattern.isDeferredCollection(resolver)) {
                    matchValue(resolvedHop(sPattern, resolver), entryValue, resolver, acc)
                } else {
                    matchByPatternType(sPattern, entryValue, resolver, acc, newBreadcrumb)
                }
            } else {
                acc
            }
        }
    }

    private fun matchList(
        pattern: ListPattern,
        value: Value,
        resolver: Resolver,
        builder: DictionaryBuilder,
        breadCrumb: String = ""
    ): DictionaryBuilder {
        // A non-array value against a list pattern adds nothing.
        if (value !is JSONArrayValue) return builder

        // Elements of a deferred non-scalar type are matched one by one, each keyed by the element
        // schema's alias.
        if (pattern.pattern.isDeferredCollection(resolver)) {
            return value.list.fold(builder) { acc, value ->
                val patternHop = resolvedHop(pattern.pattern, resolver)
                matchValue(patternHop, value, resolver, acc)
            }
        }

        // Otherwise each element is matched into a fresh non-strict builder under the list's own
        // breadcrumb. Whatever that element records at exactly this breadcrumb is gathered into a
        // separate accumulator, and that result is then stored once, against the list pattern, in
        // the real builder.
        val processed = value.list.fold(DictionaryBuilder()) { acc, value ->
            val localBuilder =
                matchByPatternType(pattern.pattern, value, resolver, DictionaryBuilder(strictMode = false), breadCrumb)

            // Elements that record nothing at exactly this breadcrumb contribute nothing.
            val localArrayValue = localBuilder.valueFor(breadCrumb)
                ?: return@fold acc

            acc.withDictionaryValue(pattern.pattern, localArrayValue, resolver, breadCrumb)
        }

        // If no element produced a value, the builder is returned unchanged.
        val primitiveValue = processed.valueFor(breadCrumb)
            ?: return builder

        return builder.withDictionaryValue(pattern, primitiveValue, resolver, breadCrumb)
    }


    private fun matchAny(
        pattern: AnyPattern,
        value: Value,
        resolver: Resolver,
        builder: DictionaryBuilder,
        breadCrumb: String = "",
    ): DictionaryBuilder {
        // For a nullable scalar, the first non-null option is matched under the caller's
        // breadcrumb; if every option is null, nothing is recorded.
        if (pattern.isNullableScalarPattern()) {
            val patterns = pattern.getUpdatedPattern(resolver)
            val scalarPattern = patterns.find { it !is NullPattern } ?: return builder
            return matchResolvedValue(scalarPattern, value, resolver, breadCrumb, builder)
        }

        val updatedPatterns = pattern.getUpdatedPattern(resolver)

        // A lone option is kept as a fallback, so it is used even when the value does not match
        // it; with several options and no match, nothing is recorded.
        val exceptionalCase = if (updatedPatterns.size == 1) {
            listOf(updatedPatterns.first())
        } else {
            emptyList()
        }

        // An option counts as matched when it succeeds or fails only after its discriminator
        // matched. Each matched option is then applied in turn, with a breadcrumb taken from that
        // option's alias.
        val matchedPatterns = updatedPatterns.filter {
            val matched = it.matches(value, resolver)
            matched.isSuccess() || (matched as? Failure)?.failureReason == FailureReason.FailedButDiscriminatorMatched
        }.ifEmpty { exceptionalCase }

        return matchedPatterns.fold(builder) { acc, pattern ->
            matchValue(pattern, value, resolver, acc)
        }
    }

    /**
     * A list is checked through its element pattern. A deferred pattern counts only when it
     * resolves to a non-scalar, so a reference to an object schema gives true and a reference to a
     * scalar gives false.
     */
    private fun Pattern.isDeferredCollection(resolver: Resolver): Boolean = when (this) {
        is ListPattern -> pattern.isDeferredCollection(resolver)
        is DeferredPattern -> resolvedHop(this, resolver) !is ScalarType
        else -> false
    }

    private fun Pattern.isScalarOrPathSegment(): Boolean = this is ScalarType || this is URLPathSegmentPattern

    /**
     * The key check keeps noPatternKeyCheck and swaps in IgnoreUnexpectedKeys, so extra keys in
     * example values do not cause key errors.
     */
    private fun ignoreUnexpectedKeys(resolver: Resolver) = resolver.copy(
        findKeyErrorCheck = resolver.findKeyErrorCheck.copy(noPatternKeyCheck, IgnoreUnexpectedKeys)
    )



    /**
     * Scalar matching uses the default key check and actualMatch, so a value is stored only if it
     * truly fits its pattern.
     */
    private fun withActualMatch(resolver: Resolver): Resolver =
        resolver.copy(findKeyErrorCheck = defaultKeyCheck, actualMatch = actualMatch)
}

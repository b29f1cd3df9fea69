/*
 * Turns an OpenAPI file into a Feature. parseContractFileToFeature parses the file with the
 * Swagger parser, reads the inline-examples flag from the config, loads a dictionary and hands
 * everything to OpenApiReader. The reader converts the component schemas into named patterns once
 * and builds a resolver over them that every scenario shares. It then makes scenarios per
 * operation and response status and rebuilds each named inline example into a request and response
 * for its scenario. A schema $ref becomes a DeferredPattern that the resolver looks up by
 * component name.
 */
package io.ralraro.core

import io.ralraro.core.pattern.AnyPattern
import io.ralraro.core.pattern.BooleanPattern
import io.ralraro.core.pattern.ContractException
import io.ralraro.core.pattern.DeferredPattern
import io.ralraro.core.pattern.ExactValuePattern
import io.ralraro.core.pattern.JSONObjectPattern
import io.ralraro.core.pattern.ListPattern
import io.ralraro.core.pattern.NoBodyPattern
import io.ralraro.core.pattern.NullPattern
import io.ralraro.core.pattern.NumberPattern
import io.ralraro.core.pattern.Pattern
import io.ralraro.core.pattern.StringPattern
import io.ralraro.core.value.JSONObjectValue
import io.ralraro.core.value.StringValue
import io.ralraro.core.value.Value
import io.ralraro.core.value.toValue
import io.swagger.v3.oas.models.OpenAPI
import io.swagger.v3.oas.models.Operation
import io.swagger.v3.oas.models.examples.Example
import io.swagger.v3.oas.models.media.MediaType
import io.swagger.v3.oas.models.media.Schema
import io.swagger.v3.oas.models.parameters.Parameter
import io.swagger.v3.parser.OpenAPIV3Parser
import io.swagger.v3.parser.core.models.ParseOptions
import java.io.File

/** Reads an OpenAPI spec file into a Feature: one scenario per operation and declared response status. */
fun parseContractFileToFeature(file: File): Feature {
    // Checking first gives a ContractException with the plain path instead of a parser message.
    if (!file.exists()) throw ContractException("File ${file.path} does not exist")
    // The parser is asked to resolve references. The local $ref handling below still copes with
    // references the parser leaves in place.
    val parsed = OpenAPIV3Parser().readLocation(file.absolutePath, null, ParseOptions().apply { isResolve = true })
    // A null model becomes a ContractException listing the parser's messages joined by "; ".
    val openApi = parsed.openAPI ?: throw ContractException("Could not parse ${file.path}: ${parsed.messages.orEmpty().joinToString("; ")}")
    // Any failure to load the config counts as false, so inline examples are kept.
    val ignoreInlineExamples = runCatching { loadRalraroConfig().ignoreInlineExamples }.getOrDefault(false)
    return OpenApiReader(openApi, loadDictionary(file)).feature(file.path, ignoreInlineExamples)
}

/**
 * The dictionary that generated values come from: the file that the system property
 * RALRARO_STUB_DICTIONARY names, else <spec name>_dictionary.json beside the spec, read into
 * dot-separated keys ({"Product": {"name": [...]}} and {"Product.name": [...]} alike); none when
 * there is no such file.
 */
fun loadDictionary(specFile: File): Map<String, Value> {
    // When the system property is set, its file is used even if it is missing, and then no
    // dictionary is loaded; the spec-side file is only a fallback for an unset property.
    val file = System.getProperty("RALRARO_STUB_DICTIONARY")?.let { File(it) }
        ?: File(specFile.absoluteFile.parentFile, "${specFile.nameWithoutExtension}_dictionary.json")
    if (!file.isFile) return emptyMap()
    // Object keys join with "." down the tree, and any other value, arrays included, is stored at
    // the current prefix; for example {"Product": {"name": ["a"]}} gives {"Product.name": ["a"]}.
    fun flatten(prefix: String, value: Value): Map<String, Value> =
        if (value is JSONObjectValue) value.jsonObject.flatMap { (key, child) -> flatten(if (prefix.isEmpty()) key else "$prefix.$key", child).toList() }.toMap()
        else mapOf(prefix to value)
    // Jackson reads the file into plain maps and lists, and toValue then turns those into a Value
    // tree for flattening.
    return flatten("", toValue(com.fasterxml.jackson.databind.ObjectMapper().readValue(file, Any::class.java)))
}

private class OpenApiReader(private val openApi: OpenAPI, private val dictionary: Map<String, Value>) {
    /**
     * Keyed by component schema name, and the resolver looks these up when a DeferredPattern is
     * resolved.
     */
    private val patterns = openApi.components?.schemas.orEmpty().mapValues { toPattern(it.value) }
    /**
     * The same resolver goes into every Scenario and is used for every generated example value.
     */
    private val resolver = Resolver(patterns, dictionary = dictionary)

    fun feature(name: String, ignoreInlineExamples: Boolean): Feature {
        // Each operation becomes (path as written, method enum name such as "GET", operation).
        val operations = openApi.paths.orEmpty().flatMap { (path, item) ->
            item.readOperationsMap().map { (method, operation) -> Triple(path, method.name, operation) }
        }
        val scenarios = operations.flatMap { (path, method, operation) -> scenarios(path, method, operation, parameters(operation, openApi.paths[path]?.parameters)) }
        // Pairs are grouped by example name, so the same name used in several operations collects
        // several request and response pairs under one key.
        val examples = if (ignoreInlineExamples) emptyMap() else operations.flatMap { (path, method, operation) ->
            inlineExamples(path, method, operation, parameters(operation, openApi.paths[path]?.parameters), scenarios)
        }.groupBy({ it.first }, { it.second })
        return Feature(name, scenarios, examples, patterns, dictionary)
    }

    /** "/pets/{id}" becomes "/pets/(id:integer)", the path parameter named with its type. */
    private fun pathTemplate(path: String, parameters: List<Parameter>): String = path.replace(Regex("\\{([^}]+)}")) { found ->
        val name = found.groupValues[1]
        "($name:${parameters.firstOrNull { it.`in` == "path" && it.name == name }?.schema?.type ?: "string"})"
    }

    /**
     * Parameter references are looked up in components by the last segment of the $ref. Keying on
     * location and name lets an operation parameter replace a path-level one of the same location
     * and name.
     */
    private fun parameters(operation: Operation, pathLevel: List<Parameter>?): List<Parameter> =
        (pathLevel.orEmpty() + operation.parameters.orEmpty()).map { param ->
            param.`$ref`?.let { openApi.components?.parameters?.get(it.substringAfterLast("/")) } ?: param
        }.associateBy { it.`in` + ":" + it.name }.values.toList()

    /**
     * Every response status of the operation shares one request pattern.
     */
    private fun scenarios(path: String, method: String, operation: Operation, parameters: List<Parameter>): List<Scenario> {
        // Required parameters, and all path parameters, keep their plain name; others get the "?"
        // suffix that the matching helpers treat as optional.
        fun params(location: String) = parameters.filter { it.`in` == location }
            .associate { (if (it.required == true || location == "path") it.name else "${it.name}?") to toPattern(it.schema) }
        val requestBody = operation.requestBody?.let { body -> body.`$ref`?.let { openApi.components?.requestBodies?.get(it.substringAfterLast("/")) } ?: body }
        // Only the first content entry is used, for both the request content type and the request
        // schema.
        val (requestContentType, requestMedia) = requestBody?.content?.entries?.firstOrNull()?.toPair() ?: (null to null)
        // A body that is not required matches either its schema or no body at all, and an
        // operation without a request schema expects no body.
        val requestBodyPattern = requestMedia?.schema?.let { toPattern(it) }?.let { if (requestBody?.required == true) it else AnyPattern(listOf(it, NoBodyPattern)) } ?: NoBodyPattern
        val request = HttpRequestPattern(
            method, HttpPathPattern(pathTemplate(path, parameters), params("path")), params("header"), params("query"), requestBodyPattern, requestContentType,
        )
        // Statuses that are not plain numbers, such as "default" or "2XX", give no scenario.
        return operation.responses.orEmpty().mapNotNull { (status, response) ->
            val code = status.toIntOrNull() ?: return@mapNotNull null
            val resolved = response.`$ref`?.let { openApi.components?.responses?.get(it.substringAfterLast("/")) } ?: response
            val (contentType, media) = resolved.content?.entries?.firstOrNull()?.toPair() ?: (null to null)
            // Response headers without a schema are dropped, and a header that is not required
            // gets the optional "?" suffix.
            val headers = resolved.headers.orEmpty().filterValues { it.schema != null }
                .mapKeys { (key, header) -> if (header.required == true) key else "$key?" }.mapValues { toPattern(it.value.schema) }
            Scenario(request, HttpResponsePattern(code, headers, media?.schema?.let { toPattern(it) } ?: NoBodyPattern, contentType), operation.operationId, resolver)
        }
    }

    /** A named example of a response, with the request built from the same name in the parameters and request body. */
    private fun inlineExamples(path: String, method: String, operation: Operation, parameters: List<Parameter>, scenarios: List<Scenario>): List<Pair<String, Pair<HttpRequest, HttpResponse>>> =
        operation.responses.orEmpty().flatMap { (status, response) ->
            val scenario = scenarios.firstOrNull { it.path == path && it.method == method && it.status.toString() == status } ?: return@flatMap emptyList()
            // A response without content gives no examples, and only its first content entry is
            // read.
            val (contentType, media) = response.content?.entries?.firstOrNull()?.toPair() ?: return@flatMap emptyList()
            media.examples.orEmpty().map { (exampleName, example) ->
                fun paramValue(param: Parameter) = (param.examples?.get(exampleName)?.let { exampleValue(it) } ?: param.example?.let { toValue(it) })?.toStringLiteral()
                    ?: toPattern(param.schema).generate(resolver).toStringLiteral()
                val pattern = scenario.httpRequestPattern
                // Each {name} in the spec path is replaced by the value of that parameter's
                // example with this name, else its single example, else a value generated from its
                // schema.
                val requestPath = parameters.filter { it.`in` == "path" }.fold(scenario.path) { path, param -> path.replace("{${param.name}}", paramValue(param)) }
                // Header and query parameters are included only when required or when they have an
                // example of this name, so an optional parameter with just a single example is
                // left out.
                val inParams = { location: String -> parameters.filter { it.`in` == location && (it.required == true || it.examples?.containsKey(exampleName) == true) }.associate { it.name to paramValue(it) } }
                // The request media is taken from the scenario's content type, which is the first
                // request content entry.
                val requestMedia = operation.requestBody?.content?.get(pattern.contentType)
                // The body is the request example of the same name, else a value generated from
                // the body pattern, else an empty text when the operation has no request content.
                val requestBody = requestMedia?.let { exampleValue(it, exampleName) ?: pattern.body.generate(resolver) } ?: StringValue("")
                val request = HttpRequest(method, requestPath, inParams("header") + listOfNotNull(pattern.contentType?.let { "Content-Type" to it }), QueryParameters(inParams("query")), requestBody)
                // The response carries only a Content-Type header, and an example with no value
                // gives an empty text body.
                exampleName to (request to HttpResponse(scenario.status, mapOf("Content-Type" to contentType), exampleValue(example) ?: StringValue("")))
            }
        }

    private fun exampleValue(media: MediaType, exampleName: String): Value? = media.examples?.get(exampleName)?.let { exampleValue(it) }

    private fun exampleValue(example: Example): Value? {
        // An example $ref is looked up in the component examples by the last segment of the
        // reference.
        val resolved = example.`$ref`?.let { openApi.components?.examples?.get(it.substringAfterLast("/")) } ?: example
        return resolved.value?.let { toValue(jsonNative(it)) }
    }

    /**
     * Jackson trees are converted to plain maps and lists so toValue sees native types.
     */
    private fun jsonNative(value: Any): Any? =
        if (value is com.fasterxml.jackson.databind.JsonNode) com.fasterxml.jackson.databind.ObjectMapper().convertValue(value, Any::class.java) else value

    /**
     * A missing schema is read as a string.
     */
    private fun toPattern(schema: Schema<*>?): Pattern {
        if (schema == null) return StringPattern()
        // A $ref becomes a named DeferredPattern, and the schema's other keys, nullable included,
        // are not read.
        schema.`$ref`?.let { return DeferredPattern("(${it.substringAfterLast("/")})") }
        // With a list of types, the first one other than "null" is used.
        val type = schema.type ?: schema.types?.firstOrNull { it != "null" }
        // Composition keywords are tried before enum, and enum before the type.
        val pattern: Pattern = when {
            // allOf merges the properties of its parts, a later part's key replacing an earlier
            // one. A part that is not an object adds nothing, and the merged pattern gets the
            // default for extra keys.
            schema.allOf != null -> JSONObjectPattern(schema.allOf.map { objectPattern(toPattern(it)) }.fold(emptyMap()) { all, part -> all + part.pattern })
            schema.oneOf != null -> AnyPattern(schema.oneOf.map { toPattern(it) })
            schema.anyOf != null -> AnyPattern(schema.anyOf.map { toPattern(it) })
            // Each enum value becomes an exact pattern and a null entry becomes NullPattern; the
            // type, or "enum" when none is given, is passed along.
            schema.enum != null -> AnyPattern(schema.enum.map { ExactValuePattern(toValue(jsonNative(it ?: return@map NullPattern))) }, type ?: "enum")
            type == "string" -> StringPattern(schema.minLength, schema.maxLength, schema.format)
            // Integers and numbers share one pattern, told apart by the flag, with bounds
            // converted to doubles.
            type == "integer" || type == "number" -> NumberPattern(type == "integer", schema.minimum?.toDouble(), schema.maximum?.toDouble())
            type == "boolean" -> BooleanPattern
            type == "array" -> ListPattern(toPattern(schema.items))
            // Required properties keep their plain name and the others get "?". Extra keys are
            // allowed when no properties are declared, or when additionalProperties is true or a
            // schema, so an absent additionalProperties with declared properties closes the
            // object.
            type == "object" || schema.properties != null -> JSONObjectPattern(
                schema.properties.orEmpty().entries.associate { (key, child) -> (if (key in schema.required.orEmpty()) key else "$key?") to toPattern(child) },
                additionalProperties = schema.properties == null || schema.additionalProperties == true || schema.additionalProperties is Schema<*>,
                extensions = schema.extensions.orEmpty(),
            )
            else -> StringPattern()
        }
        // A nullable schema, or one whose types list includes "null", also matches null.
        return if (schema.nullable == true || schema.types?.contains("null") == true) AnyPattern(listOf(pattern, NullPattern)) else pattern
    }

    /**
     * A deferred pattern is resolved through the resolver, and then checked again. Anything that
     * is not an object gives an empty object pattern.
     */
    private fun objectPattern(pattern: Pattern): JSONObjectPattern = when (pattern) {
        is JSONObjectPattern -> pattern
        is DeferredPattern -> objectPattern(pattern.resolvePattern(resolver))
        else -> JSONObjectPattern()
    }
}

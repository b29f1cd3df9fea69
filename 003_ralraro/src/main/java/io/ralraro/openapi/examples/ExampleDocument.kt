/*
 * Loads an OpenAPI file, YAML or JSON, into a JsonPath document and writes request or response
 * examples into it. A scenario becomes a list of path segments (the operation, then requestBody or
 * the response status, then the content type), and resolvePath follows any $ref so that writes
 * land in the referenced node. putExample overwrites the value of an example that already exists;
 * otherwise it stores the value under components/examples and links it with a $ref. toJsonString
 * writes the edited tree back out in the file's own format.
 */
package io.ralraro.openapi.examples

import com.fasterxml.jackson.databind.ObjectMapper
import com.jayway.jsonpath.Configuration
import com.jayway.jsonpath.DocumentContext
import com.jayway.jsonpath.JsonPath
import com.jayway.jsonpath.Option
import io.ktor.util.toLowerCasePreservingASCIIRules
import io.ralraro.conversions.convertPathParameterStyle
import io.ralraro.core.Scenario
import io.ralraro.core.log.logger
import io.ralraro.core.pattern.ContractException
import io.ralraro.core.utilities.yamlMapper
import io.ralraro.core.value.JSONArrayValue
import io.ralraro.core.value.JSONObjectValue
import io.ralraro.core.value.ScalarValue
import io.ralraro.core.value.Value
import io.ralraro.openapi.support.YamlFactory
import java.io.File

class ExampleDocument(private val file: File) {
    private val document: DocumentContext = try {
        // SUPPRESS_EXCEPTIONS and DEFAULT_PATH_LEAF_TO_NULL make reads of missing nodes return
        // null rather than throw, and the null checks below depend on that. The tree is turned
        // into a JSON string so that JsonPath holds plain maps and lists.
        JsonPath.using(Configuration.builder().options(Option.SUPPRESS_EXCEPTIONS, Option.DEFAULT_PATH_LEAF_TO_NULL).build()).parse(ObjectMapper().writeValueAsString(yamlMapper.readTree(file)))
    } catch (e: Throwable) {
        // Any parse failure becomes a ContractException that carries the file's canonical path.
        throw ContractException("Failed to parse ${file.canonicalPath}:\n${e.message}", file.canonicalPath)
    }

    fun putExample(scenario: Scenario, part: HttpPart, key: String, value: Value) {
        var examplePath = examplePath(scenario, part)
        // $refs are resolved before the examples node is touched, so a referenced body or response
        // gets the example, not the node holding the $ref.
        examplePath = resolvePath(examplePath)

        // This must run before the key is read, so that the examples map exists as a parent for
        // the set calls.
        ensureExamplesNode(examplePath)

        examplePath = examplePath + "examples" + key
        val exists = try {
            document.read<Any?>(examplePath.toJsonPath()) != null
        } catch (e: Throwable) {
            logger.log("Failed to read example at path ${examplePath.toJsonPath()}: ${e.message}")
            throw e
        }

        // Existing keys keep their place and only their value changes. New keys become shared
        // component examples.
        if(exists) setExampleValue(examplePath, value)
        else setExampleRef(examplePath, value, part)
    }

    // Currently a no-op.
    fun checkParameter(scenario: Scenario, name: String, param: Param, part: HttpPart) {
    }

    private fun ensureExamplesNode(path: List<String>) {
        val examplesPath = (path + "examples").toJsonPath()
        // An existing examples map is written back unchanged. Only a missing one is replaced by an
        // empty map.
        document.set(examplesPath, document.read<Any?>(examplesPath) ?: mutableMapOf<String, Any?>())
    }

    private fun setExampleValue(path: List<String>, value: Value) {
        // Resolving path plus "value" means that when the example itself is a $ref, the referenced
        // component's value is overwritten.
        val jsonPath = resolvePath(path + "value").toJsonPath()
        document.set(jsonPath, value.toJavaValue())
    }

    private fun setExampleRef(path: List<String>, value: Value, part: HttpPart) {
        // For example, key "ok" on a request becomes "ok_request", so request and response
        // examples with the same key do not collide.
        val exampleName = when(part) {
            HttpPart.REQUEST -> "${path.last()}_request"
            HttpPart.RESPONSE -> "${path.last()}_response"
        }

        val ref = "#/components/examples/${exampleName}"

        val examplesSection = mutableMapOf<String, Any?>("value" to value.toJavaValue())
        ensureComponentsExamples()

        // Here refToPath gives ["components","examples","[\"ok_request\"]"], or
        // $.components.examples["ok_request"]. A component with the same name is replaced.
        document.set(refToPath(ref).toJsonPath(), examplesSection)
        document.set(path.toJsonPath(), mutableMapOf<String, Any?>("\$ref" to ref))
    }

    private fun ensureComponentsExamples() {
        val path = "$.components"
        // A missing components node is created with an empty examples map. A map without examples
        // gains one. Any other value is left untouched.
        when(val components = document.read<Any?>(path)) {
            null -> document.set(path, mutableMapOf<String, Any?>("examples" to mutableMapOf<String, Any?>()))
            is Map<*, *> -> if (components.containsKey("examples") == false) document.set("$.components.examples", mutableMapOf<String, Any?>())
        }
    }

    // Walks the path segment by segment, following any $ref it meets on the way.
    private fun resolvePath(path: List<String>): List<String> {
        var resolvedPath = emptyList<String>()
        for (part in path) {
            resolvedPath += part

            // After a $ref swap, the following segments are appended to the ref's target, so each
            // prefix is looked up in the resolved location. A missing segment throws.
            val paramNode = document.read<Any?>(resolvedPath.toJsonPath()) ?: throw Exception("Could not find ${resolvedPath.toJsonPath()} from ${path.toJsonPath()}")
            if (paramNode is Map<*, *>) {
                val ref = paramNode["\$ref"] as? String
                if (ref != null) {
                    resolvedPath = refToPath(ref)
                }
            }
        }
        return resolvedPath
    }

    private fun refToPath(ref: String): List<String> {
        if (ref.startsWith("#/components/") == false) {
            throw Exception("Invalid ref: ${ref}, only #/components/ is supported")
        }

        // Dropping "#/" and splitting gives the segments. Only the last one is bracket-quoted, so
        // a component name is kept as a single key.
        val pathParts = ref.drop(2).split("/")
        return pathParts.dropLast(1) + "[\"${pathParts.last()}\"]"
    }

    /**
     * For a GET with response status 200, this yields
     * ["paths","[\"P\"]","get","responses","200","content","[\"application/json\"]"], where P is
     * the converted scenario path.
     */
    private fun examplePath(scenario: Scenario, part: HttpPart): List<String> {
        return listOf(
            "paths",
            "[\"${convertPathParameterStyle(scenario.path)}\"]",
            scenario.method.toLowerCasePreservingASCIIRules()
        ) + responsePath(part, scenario) + listOf("content", "[\"${contentType(scenario, part)}\"]" )
    }

    private fun parametersPath(scenario: Scenario, part: HttpPart): List<String> {
        return listOf("paths", "[\"${convertPathParameterStyle(scenario.path)}\"]", scenario.method.toLowerCasePreservingASCIIRules()).let {
            when(part) {
                HttpPart.REQUEST -> it + "parameters"
                HttpPart.RESPONSE -> it + responsePath(part, scenario) + "headers"
            }
        }
    }

    private fun findParameter(path: List<String>, param: Param): List<String> {
        val paramNodes = when (val paramNode = document.read<Any?>(path.toJsonPath())) {
            is List<*> -> paramNode.mapNotNull { it as? Map<*, *> }
            is Map<*, *> -> paramNode.mapNotNull { (name, param) ->
                when {
                    name is String && param is Map<*, *> -> param + mapOf("name" to name, "in" to "header")
                    else -> null
                }
            }
            else -> emptyList()
        }

        for (node in paramNodes) {
            val ref = node["\$ref"] as? String
            val nodePath = if (ref != null) refToPath(ref) else (path + "[\"${node["name"]}\"]")
            val paramNode = document.read<Map<*, *>?>(nodePath.toJsonPath()) ?: continue
            val name = paramNode["name"] as? String ?: node["name"] as? String
            val location = paramNode["in"] as? String ?: node["in"] as? String

            if (name == param.name && location.equals(param.location.name, ignoreCase = true)) {
                return nodePath
            }
        }

        throw ContractException("Could not find parameter ${param.name} (${param.location})", path.toJsonPath())
    }

    private fun List<String>.toJsonPath(): String {
        // Bracketed segments are appended directly and others are joined with dots, e.g.
        // ["paths","[\"/a\"]","get"] becomes $.paths["/a"].get. reduce needs a non-empty list.
        return "$." + this.reduce { acc, s -> if (s.startsWith("[")) acc + s else "$acc.$s" }
    }

    private fun responsePath(part: HttpPart, scenario: Scenario): List<String> {
        return when(part) {
            HttpPart.REQUEST -> listOf("requestBody")
            // The status string is used as a plain dotted segment.
            HttpPart.RESPONSE -> listOf("responses", scenario.statusInDescription)
        }
    }

    private fun contentType(scenario: Scenario, part: HttpPart): String {
        return when(part) {
            // Falls back to application/json when the pattern declares no content type.
            HttpPart.REQUEST -> scenario.httpRequestPattern.headersPattern.contentType ?: "application/json"
            HttpPart.RESPONSE -> scenario.httpResponsePattern.headersPattern.contentType ?: "application/json"
        }
    }

    private fun convertValues(map: Map<String, Value>): Map<String, Any> {
        return map.mapValues { it.value.toJavaValue() }
    }

    /**
     * Objects and arrays are converted recursively into maps and lists, so JsonPath stores plain
     * structures. Scalars use their native value, or their string literal when that is null.
     */
    private fun Value.toJavaValue(): Any {
        return when(this) {
            is JSONObjectValue -> convertValues(this.jsonObject)
            is JSONArrayValue -> this.list.map { it.toJavaValue() }
            is ScalarValue -> nativeValue ?: this.toStringLiteral()
            else -> this.toStringLiteral()
        }
    }

    fun toJsonString(): String {
        // yaml and yml files are dumped as YAML. Every other extension gets JSON.
        return when(file.extension) {
            "yaml", "yml" -> YamlFactory.yaml().dump(document.json<Any>())
            else -> ObjectMapper().writeValueAsString(document.json<Any>())
        }
    }
}

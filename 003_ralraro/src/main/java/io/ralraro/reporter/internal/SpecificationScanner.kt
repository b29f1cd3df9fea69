/*
 * Walks a directory tree and sorts files into OpenAPI and AsyncAPI specifications, then builds a
 * CentralRepoReport from them. A file counts as OpenAPI when its extension is listed and its
 * top-level YAML mapping has an "openapi" key; the AsyncAPI checks and parsing are delegated to
 * SpecFileClassifier. Each OpenAPI file is parsed with the swagger parser and flattened into one
 * operation per path, HTTP method and numeric response code.
 */
package io.ralraro.reporter.internal

import io.ralraro.reporter.generated.dto.central_repo.CentralRepoReport
import io.ralraro.reporter.generated.dto.central_repo.CentralRepoSpecEntry
import io.ralraro.reporter.generated.dto.central_repo.OpenAPISpecificationOperation
import io.ralraro.reporter.internal.config.SpecFileClassifier
import io.ralraro.reporter.model.SpecType
import io.swagger.v3.parser.OpenAPIV3Parser
import io.swagger.v3.parser.core.models.ParseOptions
import io.swagger.v3.parser.core.models.SwaggerParseResult
import org.yaml.snakeyaml.LoaderOptions
import org.yaml.snakeyaml.Yaml
import org.yaml.snakeyaml.constructor.SafeConstructor
import java.io.File

class SpecificationScanner {
    /**
     * Any failure is printed and counted as not OpenAPI. This covers unreadable files, invalid
     * YAML, and a document that is empty or not a mapping, because the cast to Map throws.
     */
    private fun isOpenApiSpec(path: String): Boolean = runCatching {
        File(path).inputStream().reader().use { reader ->
            (Yaml(SafeConstructor(LoaderOptions())).load<Any>(reader) as Map<*, *>).containsKey("openapi")
        }
    }.getOrElse { error ->
        println("Could not parse $path: ${error.message}")
        false
    }

    fun scan(path: String = ""): CentralRepoReport? {
        // With the default "" this resolves to the canonical path of the current working
        // directory.
        val searchPath = File(path).canonicalPath
        println("Searching for specification files at: $searchPath")

        val specsByType = groupSpecFilesByType(searchPath)

        val openApiSpecs = parseOpenApiSpecs(specsByType[SpecType.OPENAPI].orEmpty(), searchPath)
        val asyncApiSpecs = SpecFileClassifier.parseAsyncApiSpecs(specsByType[SpecType.ASYNCAPI].orEmpty(), searchPath)

        // In the specification list, OpenAPI entries come before AsyncAPI entries.
        return CentralRepoReport()
            .withSpecifications(openApiSpecs + asyncApiSpecs)
    }

    private fun parseOpenApiSpecs(specFiles: List<File>, searchPath: String): List<CentralRepoSpecEntry> {
        val rootPath = File(searchPath).absoluteFile
        val parser = OpenAPIV3Parser()

        return buildList(specFiles.size) {
            specFiles.forEach { specFile ->
                val parseResult = parser.readContents(
                    /* swaggerAsString = */ specFile.readText(),
                    /* auth = */ null,
                    /* options = */ createParseOptions(),
                    /* location = */ specFile.canonicalPath
                )

                add(
                    CentralRepoSpecEntry()
                        .withSpecification(specFile.relativeTo(File("").canonicalFile).path)
                        .withSpecType("OPENAPI")
                        .withOperations(parseResult.toOperations())
                )
            }
        }
    }

    private fun SwaggerParseResult?.toOperations(): List<OpenAPISpecificationOperation> {
        // A null parse result, or one without a parsed model, produces no operations.
        val openAPI = this?.openAPI ?: return emptyList()
        return buildList {
            // Response keys that are not integers are dropped. For example, GET /pets with
            // responses 200, 404 and default yields two entries, (GET, /pets, 200) and (GET,
            // /pets, 404).
            openAPI.paths.forEach { (path, pathItem) ->
                pathItem.readOperationsMap().forEach { (httpMethod, operation) ->
                    operation.responses.keys.forEach { status ->
                        status.toIntOrNull()?.let { statusCode ->
                            add(
                                OpenAPISpecificationOperation()
                                    .withPath(path)
                                    .withMethod(httpMethod.name)
                                    .withResponseCode(statusCode)
                            )
                        }
                    }
                }
            }
        }
    }

    /**
     * These options make the parser resolve references, including those in request bodies and
     * responses, before operations are read.
     */
    private fun createParseOptions(): ParseOptions = ParseOptions().apply {
        isResolve = true
        isResolveRequestBody = true
        isResolveResponses = true
    }

    /**
     * The match is a case-sensitive suffix check for a dot plus any listed extension, done after
     * trimming whitespace.
     */
    fun isSpecFile(path: String): Boolean {
        val trimmed = path.trim()
        return SpecExtensions.extensions().any { trimmed.endsWith(".$it") }
    }

    private fun groupSpecFilesByType(root: String): Map<SpecType, List<File>> {
        val buckets = mutableMapOf<SpecType, MutableList<File>>(
            SpecType.OPENAPI to mutableListOf(),
            SpecType.ASYNCAPI to mutableListOf()
        )

        // listFiles returns null when root is not a readable directory, and in that case both
        // buckets stay empty.
        File(root).listFiles()?.forEach { file ->
            if (file.isDirectory) {
                // Subdirectories are searched recursively, and their results are merged into this
                // level's buckets.
                val nested = groupSpecFilesByType(file.canonicalPath)
                buckets[SpecType.OPENAPI]!!.addAll(nested[SpecType.OPENAPI].orEmpty())
                buckets[SpecType.ASYNCAPI]!!.addAll(nested[SpecType.ASYNCAPI].orEmpty())
                return@forEach
            }

            val path = file.canonicalPath
            // The cheap extension check runs first, so content is parsed only for candidate files.
            if (isSpecFile(path) && isOpenApiSpec(path)) {
                buckets[SpecType.OPENAPI]!!.add(file)
            }
            // This check is independent of the OpenAPI one, so a file that passes both is added to
            // both lists.
            if (SpecFileClassifier.isAsyncApiFileName(path) && SpecFileClassifier.isAsyncApiContent(path)) {
                buckets[SpecType.ASYNCAPI]!!.add(file)
            }
        }
        // Both keys are always present, even when their lists are empty.
        return buckets
    }
}

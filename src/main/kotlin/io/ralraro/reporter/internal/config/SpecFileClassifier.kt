/*
 * Recognises AsyncAPI specifications by file extension or by content, and turns each file into a
 * central-repo entry listing its operations. Each file is read as a map through the YAML mapper.
 */
package io.ralraro.reporter.internal.config

import io.ralraro.reporter.generated.dto.central_repo.CentralRepoSpecEntry
import io.ralraro.reporter.internal.SpecExtensions
import java.io.File

object SpecFileClassifier {
    /**
     * Any yaml, yml or json path passes, whether or not it is AsyncAPI; surrounding whitespace is
     * trimmed first.
     */
    fun isAsyncApiFileName(path: String): Boolean = SpecExtensions.extensions().any { path.trim().endsWith(".$it") }

    /**
     * A missing file, or one that does not parse as a map, counts as not AsyncAPI instead of
     * throwing.
     */
    fun isAsyncApiContent(path: String): Boolean = runCatching { read(File(path)).containsKey("asyncapi") }.getOrDefault(false)

    fun parseAsyncApiSpecs(specFiles: List<File>, searchPath: String): List<CentralRepoSpecEntry> = specFiles.map { file ->
        CentralRepoSpecEntry()
            .withSpecification(file.relativeTo(File("").canonicalFile).path)
            .withSpecType("ASYNCAPI")
            .withOperations(operations(read(file)))
    }

    private fun read(file: File): Map<*, *> = YamlMapper.mapper.readValue(file, Map::class.java)

    // AsyncAPI 3 names its operations; AsyncAPI 2 puts publish and subscribe under each channel.
    private fun operations(spec: Map<*, *>): List<Map<String, String>> {
        val operations = spec["operations"] as? Map<*, *>
        if (operations != null) return operations.map { (name, op) ->
            val channel = ((op as Map<*, *>)["channel"] as? Map<*, *>)?.get("\$ref")?.toString()?.substringAfterLast('/')
            mapOf("operation" to name.toString(), "action" to op["action"].toString(), "channel" to channel.toString())
        }
        // Each channel yields one entry per publish or subscribe key it holds, with operation and
        // action both set to that key.
        return (spec["channels"] as? Map<*, *>).orEmpty().flatMap { (channel, item) ->
            listOf("publish", "subscribe").filter { (item as? Map<*, *>)?.containsKey(it) == true }
                .map { mapOf("operation" to it, "action" to it, "channel" to channel.toString()) }
        }
    }
}

/*
 * Builds the JSON response that lists generated examples, turning each generation result into an
 * entry with its file path, its validity and, on request, its path relative to the work directory.
 */
package io.ralraro.openapi.example.server.response

import com.fasterxml.jackson.annotation.JsonProperty
import io.ralraro.openapi.internal.FilePathUtils
import io.ralraro.openapi.internal.example.generation.model.GeneratedExampleInfo
import java.io.File

data class GenerateExampleResponse(
    @JsonProperty("examples") val examples: List<GenerateExample>
) {
    companion object {
        fun from(infos: List<GeneratedExampleInfo>, workDir: File, showExampleFileRelativePath: Boolean): GenerateExampleResponse {
            return GenerateExampleResponse(infos.map {
                val exampleFileRelativePath = FilePathUtils.relativePath(it.filePath, workDir.path)
                // The relative path is computed for every entry but passed on only when
                // showExampleFileRelativePath is true; otherwise that field is null.
                GenerateExample(it.filePath, it.isValid, if (showExampleFileRelativePath) exampleFileRelativePath else null)
            })
        }
    }
}

/*
 * Reads and writes examples as JSON files. readFromFile turns the file's maps into an HttpRequest
 * and an HttpResponse, and toJSON with writeTo does the reverse. Empty headers, query and bodies
 * are left out. An empty StringValue body means "no body" in both directions, so a file without a
 * body reads back as one and is written again without it. One Jackson mapper in the companion
 * serves both directions.
 */
package io.ralraro.mock

import com.fasterxml.jackson.databind.ObjectMapper
import io.ralraro.core.HttpRequest
import io.ralraro.core.HttpResponse
import io.ralraro.core.QueryParameters
import io.ralraro.core.pattern.ContractException
import io.ralraro.core.value.StringValue
import io.ralraro.core.value.toValue
import java.io.File

/**
 * An example: a request and the response to give for it. In a file it is JSON with an
 * "http-request" (method, path, headers, query, body) and an "http-response" (status, headers, body).
 */
data class ScenarioStub(
    val request: HttpRequest,
    val response: HttpResponse,
    val filePath: String = "",
) {
    /**
     * Each optional entry becomes null through takeIf, and listOfNotNull drops those, so a GET
     * with no headers, query or body writes only method and path.
     */
    fun toJSON(): Map<String, Any?> = mapOf(
        "http-request" to listOfNotNull(
            "method" to request.method,
            "path" to request.path,
            ("headers" to request.headers).takeIf { request.headers.isNotEmpty() },
            ("query" to request.queryParams.asMap()).takeIf { request.queryParams.keys.isNotEmpty() },
            ("body" to request.body.toNative()).takeIf { request.body != StringValue("") },
        ).toMap(),
        "http-response" to listOfNotNull(
            "status" to response.status,
            ("headers" to response.headers).takeIf { response.headers.isNotEmpty() },
            ("body" to response.body.toNative()).takeIf { response.body != StringValue("") },
        ).toMap(),
    )

    fun writeTo(file: File) {
        // Creates missing folders first; parentFile is null for a bare file name, so nothing is
        // made in that case.
        file.parentFile?.mkdirs()
        file.writeText(mapper.writerWithDefaultPrettyPrinter().writeValueAsString(toJSON()))
    }

    companion object {
        private val mapper = ObjectMapper()

        fun readFromFile(file: File): ScenarioStub {
            // Reads untyped maps; a file whose top level is not a JSON object fails here with
            // Jackson's exception, not a ContractException.
            val json = mapper.readValue(file, Map::class.java)
            val request = json["http-request"] as? Map<*, *> ?: throw ContractException("The example ${file.name} has no http-request")
            val response = json["http-response"] as? Map<*, *> ?: throw ContractException("The example ${file.name} has no http-response")
            // The status must be a JSON number, so "200" written as a string fails with a
            // ContractException.
            return ScenarioStub(
                HttpRequest(
                    method = request["method"]?.toString() ?: throw ContractException("The example ${file.name} has no request method"),
                    path = request["path"]?.toString() ?: throw ContractException("The example ${file.name} has no request path"),
                    headers = texts(request["headers"]),
                    queryParams = QueryParameters(texts(request["query"])),
                    body = if (request.containsKey("body")) toValue(request["body"]) else StringValue(""),
                ),
                HttpResponse(
                    status = (response["status"] as? Number)?.toInt() ?: throw ContractException("The example ${file.name} has no response status"),
                    headers = texts(response["headers"]),
                    body = if (response.containsKey("body")) toValue(response["body"]) else StringValue(""),
                ),
                file.path,
            )
        }

        /**
         * Turns keys and values into strings; a missing or non-map section gives an empty map, and
         * a null value becomes the text "null".
         */
        private fun texts(map: Any?): Map<String, String> =
            (map as? Map<*, *>).orEmpty().entries.associate { it.key.toString() to it.value.toString() }
    }
}

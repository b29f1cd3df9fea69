/*
 * Posts a build report as JSON and throws IOException, carrying the status and body, for any
 * status outside 200 to 299. Unless silent, it prints the response body.
 */
package io.ralraro.reporter.internal.upload

import io.ralraro.reporter.api.client.OBJECT_MAPPER
import io.ralraro.reporter.internal.dto.ctrf.CtrfBuildReport
import io.ralraro.reporter.internal.util.Logger
import java.io.IOException
import java.net.URL
import java.net.http.HttpClient
import java.net.http.HttpRequest
import java.net.http.HttpResponse
import java.util.UUID

object ReportUploader {
    fun upload(url: URL, report: CtrfBuildReport, uuid: UUID?, replace: Boolean, silent: Boolean) {
        // For example, with a uuid and replace set the query is "uuid=<id>&replace=true"; with
        // neither, it is empty and the URL is used unchanged.
        val query = listOfNotNull(uuid?.let { "uuid=$it" }, "replace=true".takeIf { replace }).joinToString("&")
        val request = HttpRequest.newBuilder(if (query.isEmpty()) url.toURI() else URL("$url?$query").toURI())
            .header("Content-Type", "application/json")
            .POST(HttpRequest.BodyPublishers.ofString(OBJECT_MAPPER.writeValueAsString(report)))
            .build()
        val response = HttpClient.newHttpClient().send(request, HttpResponse.BodyHandlers.ofString())
        if (response.statusCode() !in 200..299) throw IOException("$url answered ${response.statusCode()}: ${response.body()}")
        if (!silent) Logger.log("Response from $url: ${response.body()}")
    }
}

package io.ralraro.stub

import io.ktor.http.ContentType
import io.ktor.http.HttpStatusCode
import io.ktor.http.withCharset
import io.ktor.server.application.ApplicationCall
import io.ktor.server.request.httpMethod
import io.ktor.server.request.path
import io.ktor.server.request.receiveText
import io.ktor.server.response.header
import io.ktor.server.response.respondText
import io.ktor.util.toMap
import io.ralraro.core.Feature
import io.ralraro.core.HttpRequest
import io.ralraro.core.HttpResponse
import io.ralraro.core.MismatchMessages
import io.ralraro.core.QueryParameters
import io.ralraro.core.RalraroConfig
import io.ralraro.core.ResponseBuilder
import io.ralraro.core.Result
import io.ralraro.core.Results
import io.ralraro.core.Scenario
import io.ralraro.core.value.StringValue
import io.ralraro.core.value.toValue
import io.ralraro.stub.report.StubEndpoint
import io.ralraro.test.LegacyHttpClient
import com.fasterxml.jackson.databind.ObjectMapper
import kotlinx.coroutines.delay
import java.io.Closeable

/** A running stub: the client that reaches it, and its expectations. */
interface ContractStub : Closeable {
    val client: LegacyHttpClient
    fun setExpectation(json: String)
}

data class HttpStubResponse(
    val response: HttpResponse,
    val delayInMilliSeconds: Long? = null,
    val contractPath: String = "",
    val feature: Feature? = null,
    val scenario: Scenario? = null,
)

/** What a stub answers to a request, and how it is recorded among the stub's endpoints. */
interface StubbedResponseResult {
    val response: HttpStubResponse
    fun log(logs: MutableList<StubEndpoint>, httpRequest: HttpRequest)
}

/** A response made without a matching scenario; it is not recorded as an endpoint of the spec. */
class NotStubbed(override val response: HttpStubResponse) : StubbedResponseResult {
    override fun log(logs: MutableList<StubEndpoint>, httpRequest: HttpRequest) {}
}

/** The responses of one status of a feature: the match results and, for a matching request, the scenario. */
data class ResponseDetails(val feature: Feature, val results: Results, val successResponse: ResponseBuilder?)

object ContractAndRequestsMismatch : MismatchMessages {
    override fun report(result: Result): String = result.reportString()
        .replace("Expected", "Contract expected").replace("actual was", "request contained")
}

class CouldNotParseRequest(e: Throwable) : Exception(e)

fun badRequest(message: String?): HttpResponse = HttpResponse(HttpStatusCode.BadRequest.value, message ?: "Bad request")

fun internalServerError(message: String?): HttpResponse = HttpResponse(HttpStatusCode.InternalServerError.value, message ?: "Internal server error")

fun endPointFromHostAndPort(host: String, port: Int?, keyData: Any?): String =
    "${if (keyData == null) "http" else "https"}://$host${port?.let { ":$it" } ?: ""}"

/** The response generated from the scenario of a matching request; optional keys only when asked. */
fun generateHttpResponseFrom(details: ResponseDetails, request: HttpRequest, generateMandatoryValuesOnly: Boolean = false): HttpResponse {
    val builder = details.successResponse ?: throw IllegalStateException("No scenario matches ${request.method} ${request.path}")
    return builder.scenario.httpResponsePattern.generate(builder.resolver.withOnlyMandatoryKeys(generateMandatoryValuesOnly))
}

/**
 * The answer to a request that no scenario of the specs accepts: a 400 with the reasons each
 * operation of that method and path gave, or that no operation has that method and path.
 */
fun fakeHttpResponse(features: List<Feature>, request: HttpRequest, config: RalraroConfig): StubbedResponseResult {
    val reasons = features.flatMap { feature ->
        feature.stubResponseMap(request, ContractAndRequestsMismatch, io.ralraro.core.pattern.IgnoreUnexpectedKeys).values.map { it.first.distinctReport() }
    }.filter { it.isNotBlank() }.distinct()
    val message = if (reasons.isEmpty()) "No operation in the specification matches ${request.method} ${request.path}"
    else "The request ${request.method} ${request.path} does not match the specification:${System.lineSeparator()}${reasons.joinToString(System.lineSeparator())}"
    return NotStubbed(HttpStubResponse(badRequest(message)))
}

suspend fun ktorHttpRequestToHttpRequest(call: ApplicationCall): HttpRequest {
    val text = try {
        call.receiveText()
    } catch (e: Exception) {
        throw CouldNotParseRequest(e)
    }
    val headers = call.request.headers.toMap().mapValues { it.value.joinToString(",") }
    val body = if (text.isBlank()) StringValue("") else runCatching { toValue(ObjectMapper().readValue(text, Any::class.java)) }.getOrElse { StringValue(text) }
    return HttpRequest(
        call.request.httpMethod.value, call.request.path(), headers,
        QueryParameters(call.request.queryParameters.toMap().mapValues { it.value.first() }), body,
    )
}

private val hopByHopHeaders = setOf("content-type", "content-length", "transfer-encoding", "connection")

suspend fun respondToKtorHttpResponse(call: ApplicationCall, httpResponse: HttpResponse, delayInMilliSeconds: Long? = null, config: RalraroConfig? = null) {
    delayInMilliSeconds?.let { delay(it) }
    httpResponse.headers.filterKeys { it.lowercase() !in hopByHopHeaders }.forEach { (name, value) -> call.response.header(name, value) }
    val body = httpResponse.body
    val isText = body is StringValue
    val declared = httpResponse.headers.entries.firstOrNull { it.key.equals("Content-Type", ignoreCase = true) }?.value
    val contentType = declared?.let { ContentType.parse(it) } ?: if (isText) ContentType.Text.Plain else ContentType.Application.Json
    val text = if (isText) body.toStringLiteral() else ObjectMapper().writeValueAsString(body.toNative())
    call.respondText(text, contentType.withCharset(Charsets.UTF_8), HttpStatusCode.fromValue(httpResponse.status))
}

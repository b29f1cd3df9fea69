/*
 * Gathers one request and response exchange for logging: each add method stores its message with
 * the current time, and toLogString prints both messages indented four spaces under their
 * timestamps, with an empty response part when no response was added.
 */
package io.ralraro.core.log

import io.ralraro.core.HttpRequest
import io.ralraro.core.HttpResponse
import io.ralraro.stub.HttpStubResponse
import java.time.LocalDateTime

/** A request a stub received and the response it gave, with their times. */
class HttpLogMessage(
    var requestTime: LocalDateTime? = null,
    var request: HttpRequest = HttpRequest("", ""),
    var responseTime: LocalDateTime? = null,
    var response: HttpResponse? = null,
    var targetServer: String? = null,
) : LogMessage {
    fun addRequestWithCurrentTime(httpRequest: HttpRequest) {
        requestTime = LocalDateTime.now()
        request = httpRequest
    }

    fun addResponseWithCurrentTime(httpResponse: HttpResponse) {
        responseTime = LocalDateTime.now()
        response = httpResponse
    }

    /**
     * Only the HTTP response inside the stub response is kept, timed at this call.
     */
    fun addResponse(stubResponse: HttpStubResponse) = addResponseWithCurrentTime(stubResponse.response)

    override fun toLogString(): String = listOf(
        "  Request at $requestTime", request.toLogString("    "), "", "  Response at $responseTime", response?.toLogString("    ").orEmpty(),
    ).joinToString(System.lineSeparator())
}

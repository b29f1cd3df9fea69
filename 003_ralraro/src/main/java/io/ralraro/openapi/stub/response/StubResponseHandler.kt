/*
 * Abstract base for producing the final HTTP response of a matched stub scenario from the incoming
 * request and a base response. Subclasses implement resolveResponse and read the current
 * ResponseSettings through getSettings, which updateSettings or setSettings may replace between
 * calls.
 */
package io.ralraro.openapi.stub.response

import io.ralraro.core.HttpRequest
import io.ralraro.core.HttpResponse
import io.ralraro.core.Scenario
import io.ralraro.openapi.internal.stub.response.ResponseSettings
import io.ralraro.stub.ResponseDetails

abstract class StubResponseHandler(private var settings: ResponseSettings) {

    protected fun getSettings(): ResponseSettings = settings

    protected fun setSettings(settings: ResponseSettings) {
        this.settings = settings
    }

    fun updateSettings(settings: ResponseSettings) {
        this.settings = settings
    }

    /**
     * By default, fillInTheBlanks ignores its argument and returns HttpResponse.EMPTY.
     */
    abstract fun resolveResponse(
        rawRequest: HttpRequest,
        scenario: Scenario,
        baseResponse: HttpResponse,
        context: ResponseDetails,
        alternativeDetails: ResponseDetails? = null,
        fillInTheBlanks: (String) -> HttpResponse = { str -> HttpResponse.EMPTY }
    ): HttpResponse
}

/*
 * For a fixed request, asks a feature for its stub response map and rewraps each entry as
 * ResponseDetails keyed by status code.
 */
package io.ralraro.openapi.virtualservice

import io.ralraro.core.Feature
import io.ralraro.core.HttpRequest
import io.ralraro.core.pattern.IgnoreUnexpectedKeys
import io.ralraro.stub.ContractAndRequestsMismatch
import io.ralraro.stub.ResponseDetails

internal class ResponseDetailsByStatus(
    private val request: HttpRequest
) : (Feature) -> Map<Int, ResponseDetails> {
    override fun invoke(feature: Feature): Map<Int, ResponseDetails> {
        return feature.stubResponseMap(
            request,
            ContractAndRequestsMismatch,
            IgnoreUnexpectedKeys
        ).map { (statusCode, value) ->
            statusCode to ResponseDetails(
                feature,
                value.first,
                value.second
            )
        }.toMap()
    }
}

/*
 * Matches when the status code's digits start with the prefix, e.g. "2" matches 201, and
 * successResponse is non-null.
 */
package io.ralraro.openapi.virtualservice

import io.ralraro.stub.ResponseDetails

internal class StatusPrefixMatcher(
    private val prefix: String
) : (Int, ResponseDetails) -> Boolean {
    override fun invoke(statusCode: Int, details: ResponseDetails): Boolean {
        return statusCode.toString().startsWith(prefix) && details.successResponse != null
    }
}

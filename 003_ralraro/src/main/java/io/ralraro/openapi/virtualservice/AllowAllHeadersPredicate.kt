/*
 * Accepts every request header name by returning true for any input string.
 */
package io.ralraro.openapi.virtualservice

internal object AllowAllHeadersPredicate : (String) -> Boolean {
    override fun invoke(header: String) = true
}

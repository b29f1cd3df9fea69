/*
 * Pairs a path with its cached JSON object body and resourceIdKey.
 */
package io.ralraro.openapi.virtualservice

import io.ralraro.core.value.JSONObjectValue

data class CachedResponse(val path: String, val responseBody: JSONObjectValue, val resourceIdKey: String)

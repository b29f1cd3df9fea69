/*
 * One compared key with its match level, values and optional sources.
 */
package io.ralraro.openapi.comparison

import io.ralraro.core.value.Value

data class CompetingInfo(
    val key: String,
    val matchType: MatchLevel,
    val values: List<Value>,
    val sources: List<String> = emptyList()
)

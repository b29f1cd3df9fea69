/*
 * JSON record of how many times one feature was used.
 */
package io.ralraro.license.core.dto

import com.fasterxml.jackson.annotation.JsonProperty

data class Consumption(
    @JsonProperty("feature") @get:JsonProperty("feature")
    val feature: String,
    @JsonProperty("used") @get:JsonProperty("used")
    val used: Int,
)

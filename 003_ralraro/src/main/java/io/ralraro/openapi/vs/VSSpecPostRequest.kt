/*
 * Jackson-mapped request body carrying a single specPath string field.
 */
package io.ralraro.openapi.vs

import com.fasterxml.jackson.annotation.JsonProperty

data class VSSpecPostRequest(@JsonProperty("specPath") val specPath: String)

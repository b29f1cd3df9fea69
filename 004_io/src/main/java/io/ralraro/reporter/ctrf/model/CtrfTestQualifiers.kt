/*
 * Lists test-level qualifiers; Jackson writes UNDECLARED_RESPONSE as "undeclaredResponse".
 */
package io.ralraro.reporter.ctrf.model

import com.fasterxml.jackson.annotation.JsonProperty

enum class CtrfTestQualifiers {
    @JsonProperty("undeclaredResponse") UNDECLARED_RESPONSE,
}

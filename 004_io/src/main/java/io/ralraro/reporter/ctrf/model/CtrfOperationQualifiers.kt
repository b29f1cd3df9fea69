/*
 * Lists operation-level qualifiers; Jackson writes WIP as the string "wip".
 */
package io.ralraro.reporter.ctrf.model

import com.fasterxml.jackson.annotation.JsonProperty

enum class CtrfOperationQualifiers {
    @JsonProperty("wip") WIP,
}

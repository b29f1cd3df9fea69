/*
 * Tunes the Jackson ObjectMapper used for content negotiation.
 */
package io.ralraro.openapi.virtualservice

import com.fasterxml.jackson.databind.DeserializationFeature
import com.fasterxml.jackson.databind.ObjectMapper
import com.fasterxml.jackson.databind.SerializationFeature

internal object JacksonMapperConfigurer : (ObjectMapper) -> Unit {
    override fun invoke(mapper: ObjectMapper) {
        // Lets request bodies carry properties with no matching field instead of failing
        // deserialization.
        mapper.configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false)
        // Pretty-prints serialized output.
        mapper.enable(SerializationFeature.INDENT_OUTPUT)
    }
}

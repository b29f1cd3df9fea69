/*
 * Configures Ktor content negotiation to use Jackson, and hands JacksonMapperConfigurer in as the
 * block that sets up the underlying ObjectMapper.
 */
package io.ralraro.openapi.virtualservice

import io.ktor.serialization.jackson.jackson
import io.ktor.server.plugins.contentnegotiation.ContentNegotiationConfig

internal object ContentNegotiationConfigurer : (ContentNegotiationConfig) -> Unit {
    override fun invoke(config: ContentNegotiationConfig) {
        config.jackson(block = JacksonMapperConfigurer)
    }
}

/*
 * Sets up a permissive CORS policy. It allows Options and the common HTTP methods, any header,
 * credentials, non-simple content types and requests from any host.
 */
package io.ralraro.openapi.virtualservice

import io.ktor.http.HttpMethod
import io.ktor.server.plugins.cors.CORSConfig

internal object CorsConfigurer : (CORSConfig) -> Unit {
    override fun invoke(config: CORSConfig) {
        config.allowMethod(HttpMethod.Options)
        config.allowMethod(HttpMethod.Get)
        config.allowMethod(HttpMethod.Post)
        config.allowMethod(HttpMethod.Put)
        config.allowMethod(HttpMethod.Delete)
        config.allowMethod(HttpMethod.Patch)
        // Header check uses a predicate that returns true for every header name.
        config.allowHeaders(AllowAllHeadersPredicate)
        config.allowCredentials = true
        config.allowNonSimpleContentTypes = true
        config.anyHost()
    }
}

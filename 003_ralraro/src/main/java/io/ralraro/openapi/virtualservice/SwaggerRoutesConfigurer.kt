/*
 * Adds routes for bundled Swagger UI static resources at the root path. When the stub server has
 * no contract directory, it also adds an openapi.yaml endpoint. On each request, that endpoint
 * reads the first feature's spec file, merges in its implicit overlay and responds with the
 * result.
 */
package io.ralraro.openapi.virtualservice

import io.ktor.server.application.call
import io.ktor.server.http.content.staticResources
import io.ktor.server.response.respond
import io.ktor.server.routing.Routing
import io.ktor.server.routing.get
import io.ralraro.conversions.OpenApiSpecification
import java.io.File

internal class SwaggerRoutesConfigurer(
    private val stubServer: StubServer
) : (Routing) -> Unit {
    override fun invoke(routing: Routing) {
        routing.staticResources("/", "swagger-ui")
        if (stubServer.contractDirectory == null) {
            val features = stubServer.fallbackHandler.features
            // Serves the first spec with its implicit overlay applied
            routing.get("/openapi.yaml") {
                // first() throws NoSuchElementException when the fallback handler has no features.
                val path = features.first().path
                val overlayContent = OpenApiSpecification.getImplicitOverlayContent(path)
                val result = OpenApiSpecification.applyOverlay(File(path).readText(), overlayContent)
                call.respond(result)
            }
        }
    }
}

/*
 * Sets up a Ktor application that answers each HTTP call with a stubbed response chosen by spec
 * id. The lambda installs plugins and Swagger routes, then adds a Call-phase interceptor that
 * converts the request, picks a handler from StubServer using the X-Ralraro-Spec-Id header, sends
 * the response and logs the exchange. It then registers the health check module and adds a
 * connector for the given host and port to the engine builder. StubServer supplies the handlers,
 * per-spec loggers and log mode that every call shares.
 */
package io.ralraro.openapi.virtualservice

import io.ktor.server.application.Application
import io.ktor.server.application.ApplicationCallPipeline
import io.ktor.server.application.call
import io.ktor.server.application.install
import io.ktor.server.engine.ApplicationEngineEnvironmentBuilder
import io.ktor.server.engine.EngineConnectorBuilder
import io.ktor.server.plugins.contentnegotiation.ContentNegotiation
import io.ktor.server.plugins.cors.routing.CORS
import io.ktor.server.plugins.doublereceive.DoubleReceive
import io.ktor.server.routing.routing
import io.ralraro.core.log.HttpLogMessage
import io.ralraro.core.log.logger
import io.ralraro.core.log.setLogger
import io.ralraro.core.pattern.ContractException
import io.ralraro.core.route.modules.HealthCheckModule
import io.ralraro.core.utilities.exceptionCauseMessage
import io.ralraro.openapi.internal.LogSeparator
import io.ralraro.openapi.contract.rules.LogMode
import io.ralraro.stub.CouldNotParseRequest
import io.ralraro.stub.badRequest
import io.ralraro.stub.internalServerError
import io.ralraro.stub.ktorHttpRequestToHttpRequest
import io.ralraro.stub.respondToKtorHttpResponse

/**
 * Ktor invokes this with the Application being built; it also adds a connector to builder as a
 * side effect.
 */
internal class ApplicationSetupLambda(
    private val builder: ApplicationEngineEnvironmentBuilder,
    private val stubServer: StubServer,
    private val host: String,
    private val port: Int,
) : (Application) -> Unit {
    override fun invoke(configurableApplication: Application) {
        // DoubleReceive lets the request body be received again after ktorHttpRequestToHttpRequest
        // has read it.
        configurableApplication.install(DoubleReceive)
        configurableApplication.install(ContentNegotiation, ContentNegotiationConfigurer)
        configurableApplication.install(CORS, CorsConfigurer)

        configurableApplication.routing(SwaggerRoutesConfigurer(stubServer))

        configurableApplication.intercept(ApplicationCallPipeline.ApplicationPhase.Call) {
            val message = HttpLogMessage()
            try {
                try {
                    val httpRequest = ktorHttpRequestToHttpRequest(call)
                    message.addRequestWithCurrentTime(httpRequest)

                    // Health check requests skip stub handling, and the exchange still gets logged
                    // with only its request.
                    if (!HealthCheckModule.isHealthCheckRequest(httpRequest)) {
                        val specId = httpRequest.headers["X-Ralraro-Spec-Id"] ?: ""
                        // The per-spec logger stays in place for this call; the finally block
                        // restores the default through setupLogger.
                        setLogger(stubServer.loggerFor(specId))

                        // A true result means checkSpecId has already dealt with the call, so the
                        // interceptor stops here.
                        if (stubServer.checkSpecId(this, specId, message)) {
                            return@intercept
                        }

                        // Without a contract directory every request goes to the single fallback handler
                        val handler =
                            if (stubServer.contractDirectory == null) stubServer.fallbackHandler
                            else stubServer.handlers[specId]

                        // The handler is null when no handler is registered for the spec id, or
                        // when there is no fallback handler.
                        if (handler == null) {
                            val errorResponse =
                                "Could not serve the request due to invalid spec or unavailable request handler for the provided request."
                                    .let(::badRequest)
                                    .also { response -> message.addResponseWithCurrentTime(response) }

                            respondToKtorHttpResponse(call, errorResponse)
                            return@intercept
                        }

                        val stubResponse = handler.resolveStub(httpRequest).response
                        // The stub's delay is passed on, so the response is held back by that many
                        // milliseconds.
                        val delayInMilliSeconds = stubResponse.delayInMilliSeconds

                        respondToKtorHttpResponse(
                            call,
                            stubResponse.response,
                            delayInMilliSeconds,
                        )

                        // REQUEST_RESPONSE mode logs only the raw response with a timestamp; any
                        // other mode logs the whole stub response.
                        when (stubServer.logMode) {
                            LogMode.REQUEST_RESPONSE -> message.addResponseWithCurrentTime(stubResponse.response)
                            else -> message.addResponse(stubResponse)
                        }
                    }
                } catch (e: ContractException) {
                    // A contract violation becomes a 400 response whose body is the exception's
                    // report.
                    val errorResponse = e.report().let(::badRequest).also { message.addResponseWithCurrentTime(it) }
                    respondToKtorHttpResponse(call, errorResponse)
                } catch (e: CouldNotParseRequest) {
                    val errorResponse = "Could not parse request".let(::badRequest).also { message.addResponseWithCurrentTime(it) }
                    respondToKtorHttpResponse(call, errorResponse)
                } catch (e: Throwable) {
                    // Any other failure becomes a 500 response whose body is the cause message,
                    // two separators and then the full stack trace.
                    val errorResponse =
                        (exceptionCauseMessage(e) + LogSeparator.separator() + LogSeparator.separator() + e.stackTraceToString())
                            .let(::internalServerError)
                            .also { message.addResponseWithCurrentTime(it) }
                    respondToKtorHttpResponse(call, errorResponse)
                }
            } finally {
                // This runs on every exit, including early returns, so every call is logged and
                // the logger is reset even after errors.
                logger.log(message)
                stubServer.setupLogger()
            }
        }

        HealthCheckModule.configureHealthCheckModule(configurableApplication)

        val connector =
            EngineConnectorBuilder().also {
                it.host = host
                it.port = port
            }

        // Adding the connector makes the engine listen on the given host and port.
        builder.connectors.add(connector)
    }
}

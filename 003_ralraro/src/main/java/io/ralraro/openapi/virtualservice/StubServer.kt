/*
 * Runs an embedded Netty HTTP server that answers requests from stub handlers, each stored under
 * the file name of a specification. At construction it validates the given feature stubs and
 * builds one shared fallback handler. startServer then sets up logging, loads one handler per
 * contract file under the contract directory, maps the given spec paths to the fallback, creates
 * per-spec log files, registers everything, starts the engine and begins watching the spec files.
 * When a watched file changes, registerSpecFile adds a handler if one is missing and
 * restartService reloads it in place, clearing it to empty stubs on failure.
 */
package io.ralraro.openapi.virtualservice

import application.StubLoaderEngine
import io.ktor.server.application.ApplicationCall
import io.ktor.server.application.call
import io.ktor.server.engine.ApplicationEngine
import io.ktor.server.engine.ApplicationEngineEnvironment
import io.ktor.server.engine.applicationEngineEnvironment
import io.ktor.server.engine.embeddedServer
import io.ktor.server.netty.Netty
import io.ktor.util.pipeline.PipelineContext
import io.ralraro.core.Configuration
import io.ralraro.core.Feature
import io.ralraro.core.isContractFile
import io.ralraro.core.log.ConsolePrinter
import io.ralraro.core.log.HttpLogMessage
import io.ralraro.core.log.LogDirectory
import io.ralraro.core.log.LogStrategy
import io.ralraro.core.log.TextFilePrinter
import io.ralraro.core.log.consoleLog
import io.ralraro.core.log.logger
import io.ralraro.core.log.newLogger
import io.ralraro.core.utilities.ContractPathData
import io.ralraro.mock.ScenarioStub
import io.ralraro.openapi.internal.LogSeparator
import io.ralraro.openapi.contract.rules.FileWatcher
import io.ralraro.openapi.contract.rules.HttpMethodRule
import io.ralraro.openapi.contract.rules.LogMode
import io.ralraro.openapi.contract.rules.PostResponseIdRule
import io.ralraro.openapi.contract.rules.ScenarioRule
import io.ralraro.openapi.contract.rules.VirtualServiceCommand
import io.ralraro.stub.ContractStub
import io.ralraro.stub.badRequest
import io.ralraro.stub.endPointFromHostAndPort
import io.ralraro.stub.respondToKtorHttpResponse
import io.ralraro.test.LegacyHttpClient
import java.io.File
import java.nio.file.Path
import java.util.concurrent.ConcurrentHashMap

class StubServer(
    host: String = "127.0.0.1",
    port: Int = 9000,
    private val featureStubs: List<Pair<Feature, List<ScenarioStub>>> = emptyList(),
    internal val contractDirectory: File? = null,
    private val contractPaths: List<String> = emptyList(),
    internal val logDirectory: File? = null,
    internal val logMode: LogMode,
    internal val configFilePath: String = Configuration.configFilePath,
    private val stopTimeout: Long = 2_000L,
) : ContractStub {

    companion object {
        /**
         * Each rule is applied to every scenario; a non-null result is treated as an error message
         * for that scenario.
         */
        private val validators: List<ScenarioRule> = listOf(HttpMethodRule(), PostResponseIdRule())

        /**
         * Gathers one message per failing rule per scenario across all features, joins them under
         * a header, logs that text to the console as an exception and returns it; returns null
         * when every scenario passes. For example, two scenarios where only one fails one rule
         * give a single listed error.
         */
        fun List<Pair<Feature, List<ScenarioStub>>>.reportErrors(): String? {
            val scenarios = flatMap { it.first.scenarios }
            val errorMessages = scenarios.flatMap { sc ->
                validators.mapNotNull { c -> c.validate(sc) }
            }

            if(errorMessages.isNotEmpty()) {
                val errors = errorMessages.joinToString(LogSeparator.separator())
                val errorMessage = buildString {
                    append(LogSeparator.separator() + LogSeparator.separator() + "The following errors were found in the specifications:" + LogSeparator.separator())
                    append(errors)
                }
                consoleLog(Exception(errorMessage))
                return errorMessage
            }
            return null
        }
    }

    internal val stubLoader: StubLoaderEngine = StubLoaderEngine()
    /**
     * Keys are bare file names, not full paths, so two specs with the same name in different
     * directories share one entry and the later registration replaces the earlier.
     */
    internal val handlersBySpec = ConcurrentHashMap<String, StubResponseResolver>()
    private val loggersBySpec = ConcurrentHashMap<String, LogStrategy>()
    /**
     * Built from all constructor stubs during property initialisation; any throwable from
     * validation, feature registration or resolver construction yields an empty handler, so a bad
     * stub set never stops the server from being constructed.
     */
    internal val fallbackHandler = try {
        featureStubs.reportErrors()
        registerFeatures(featureStubs)
        val (features, scenarios) = featureStubs.map { it.first } to
                featureStubs.flatMap { it.second }
        StubResponseResolver(features, scenarios, configFilePath)
    } catch (e: Throwable) {
        emptyHandler()
    }

    internal var fileWatcher: FileWatcher? = null

    /**
     * Properties initialise in declaration order, so the handler maps and the fallback handler
     * already exist when this module is configured with the environment builder and this server.
     */
    private val engineEnvironment: ApplicationEngineEnvironment = applicationEngineEnvironment {
        module(ApplicationSetupLambda(this, this@StubServer, host, port))
    }

    /**
     * Only created here; startServer starts it and stopServer stops it.
     */
    internal val engine: ApplicationEngine = embeddedServer(Netty, engineEnvironment, NettyConfigurer)
    override val client = LegacyHttpClient(endPointFromHostAndPort(host, port, null))

    /**
     * Responds with a bad request when the spec id is required but blank, or when no handler
     * is registered for it. Returns true if a response has been sent.
     */
    internal suspend fun PipelineContext<Unit, ApplicationCall>.checkSpecId(
        specId: String,
        message: HttpLogMessage
    ): Boolean {
        // A spec id is mandatory only when a contract directory is set; with no directory, a blank
        // id passes through and the method returns false.
        if (contractDirectory != null && specId.isBlank()) {
            val errorMessage =
                "Missing required 'X-Ralraro-Spec-Id' header in the request. Please include a valid spec ID to identify which specification to use for this request."
            val ktorResponse = badRequest(errorMessage)
            message.addResponseWithCurrentTime(ktorResponse)
            respondToKtorHttpResponse(call, ktorResponse)
            return true
        }

        // The id is looked up as sent, while registration keys by file name, so a spec loaded from
        // "/specs/orders.yaml" matches only the id "orders.yaml".
        if (specId.isNotBlank() && !handlersBySpec.containsKey(specId)) {
            val errorMessage = "Could not find a request handler for the specId '$specId'"
            val ktorResponse = badRequest(errorMessage)
            message.addResponseWithCurrentTime(ktorResponse)
            respondToKtorHttpResponse(call, ktorResponse)
            return true
        }

        return false
    }

    fun startServer(): Unit? {
        return VirtualServiceCommand.runWithLogMode(logMode) {
            setupLogger()

            // With Map plus, the right-hand map wins, so a path found both in the contract
            // directory and in the fallback targets ends up served by the fallback handler.
            val handlerRegistrations = loadContractHandlers() + buildFallbackMap()
            // Log files are created before handlers are registered and before the engine starts,
            // so the first request for a spec already has a file.
            createLogFiles(handlerRegistrations.keys)
            registerHandlers(handlerRegistrations)
            // A start failure is logged and rethrown, so file watching is never set up for a
            // server that did not start.
            try {
                engine.start()
            } catch (e: Throwable) {
                consoleLog(e, "Error starting the server: ")
                throw e
            }
            watchSpecFiles(handlerRegistrations.keys)
        }
    }

    internal fun createLogFiles(specIds: Set<String>) {
        VirtualServiceCommand.runWithLogMode(logMode) {
            val logsDir = logDirectory ?: return@runWithLogMode
            specIds.forEach { specId ->
                try {
                    val logFile = logsDir.resolve(toFileName(specId) + ".log")
                    if (!logFile.exists()) logFile.appendText("Request-Response logs will be available here.")
                } catch (e: Throwable) {
                    val warning =
                        "Error creating log file for spec path '$specId'. This may lead to issues in logging requests and responses for this spec."
                    consoleLog(e, warning)
                }
            }
        }
    }

    internal fun registerHandlers(handlers: Map<String, StubResponseResolver>) {
        handlers.forEach { handlersBySpec[toFileName(it.key)] = it.value }
    }

    internal fun loadContractHandlers(): Map<String, StubResponseResolver> {
        contractDirectory ?: return emptyMap()
        // Walks the directory recursively; each matching file gets its own handler keyed by
        // canonical absolute path, and because createHandler does not throw, an unreadable file
        // yields an empty handler instead of aborting the walk.
        return contractDirectory.walkTopDown()
            .filter(SpecFileFilter)
            .map { file ->
                val specId = file.canonicalFile.absolutePath
                val handler = createHandler(specId, configFilePath)
                specId to handler
            }
            .toMap()
    }

    internal fun buildFallbackMap(): Map<String, StubResponseResolver> {
        val targets = (collectSpecPaths(featureStubs) +
                contractPaths.map { File(it).canonicalFile.absolutePath })
            .toSet()
        return targets.associate { File(it).canonicalFile.absolutePath to fallbackHandler }
    }

    internal fun watchSpecFiles(specIds: Set<String>): Unit? {
        return VirtualServiceCommand.runWithLogMode(logMode, WatcherStarter(specIds, this))
    }

    internal fun registerSpecFile(path: Path, specIds: Set<String>) {
        VirtualServiceCommand.runWithLogMode(logMode) {
            setupLogger()
            // Canonicalised so it matches the keys produced at startup.
            val specId = path.toFile().canonicalFile.absolutePath
            if (!isContractFile(specId)) {
                consoleLog("Skipping restart for '$specId' as it is not a valid contract file.")
                return@runWithLogMode
            }
            // A file outside the startup set gets a new handler and log file before the restart
            // below reloads it.
            if (!specIds.contains(specId)) {
                logger.log("Spec file '$specId' is not in the list of watched files. Registering the same...")
                handlersBySpec[toFileName(specId)] = createHandler(specId, configFilePath)
                createLogFiles(setOf(specId))
            }
            restartService(specId)
        }
    }

    internal fun restartService(specId: String) {
        logger.log("Restarting the virtual service for '$specId'..")
        // If no handler is stored under this file name, stubs are still loaded and success is
        // logged, but nothing is reloaded.
        val handler = handlersBySpec[toFileName(specId)]
        val result = runCatching {
            val (features, stubs) = loadStubsForSpec(specId)
            handler?.reload(features, stubs)
        }
        // On failure the handler is reloaded with no stubs rather than keeping the previous ones.
        // Loader exceptions are already absorbed by loadStubsForSpec into empty lists, so those
        // reach onSuccess instead.
        result.onFailure {
            VirtualServiceCommand.runWithLogMode(logMode, RestartFailureLogger(it, specId))
            handler?.reload(emptyList(), emptyList())
        }
        result.onSuccess { VirtualServiceCommand.runWithLogMode(logMode, RestartedLogger(specId)) }
    }

    /**
     * Never throws: any failure is logged for the spec and an empty handler is returned.
     */
    internal fun createHandler(specId: String, configFilePath: String): StubResponseResolver {
        return try {
            val (features, stubs) = loadStubsForSpec(specId)
            StubResponseResolver(features, stubs, configFilePath)
        } catch (e: Throwable) {
            VirtualServiceCommand.runWithLogMode(logMode, StartupErrorLogger(e, specId))
            emptyHandler()
        }
    }

    private fun emptyHandler(): StubResponseResolver = StubResponseResolver(
        emptyList(),
        emptyList()
    )

    private fun loadStubsForSpec(specId: String): Pair<List<Feature>, List<ScenarioStub>> {
        // The runWithLogMode block's value is returned as the result; loader failures are logged
        // and turned into empty lists, and validation errors are reported but not thrown.
        return VirtualServiceCommand.runWithLogMode(logMode) {
            val result = runCatching {
                stubLoader.loadStubs(
                    listOf(ContractPathData("", specId)),
                    emptyList(),
                    configFilePath,
                    false
                )
            }

            result.onFailure {
                consoleLog(it, "Error while loading stubs for the spec: $specId")
            }

            val stubs = result.getOrNull() ?: emptyList()
            stubs.reportErrors()
            registerFeatures(stubs)

            val (features, scenarios) =
                stubs.map { it.first } to stubs.flatMap { it.second }
            return@runWithLogMode features to scenarios
        }
    }

    /**
     * Collects both the feature path and, when present, its specification path for each feature,
     * as absolute paths.
     */
    private fun collectSpecPaths(stubs: List<Pair<Feature, List<ScenarioStub>>>): Set<String> {
        return stubs.map { it.first }.flatMap { feature ->
            listOfNotNull(
                File(feature.path).absolutePath,
                feature.specification?.let { File(it).absolutePath }
            )
        }.toSet()
    }

    internal fun registerFeatures(features: List<Pair<Feature, List<ScenarioStub>>>) {
        VirtualServiceCommand.runWithLogMode(logMode, ExamplesLogger(features))
    }

    /**
     * Keeps only the last path segment, e.g. "/specs/orders.yaml" becomes "orders.yaml".
     */
    internal fun toFileName(specId: String): String = File(specId).name

    internal fun loggerFor(specId: String): LogStrategy =
        loggersBySpec.computeIfAbsent(specId) {
            if (logDirectory != null && specId.isNotBlank()) {
                val printer = TextFilePrinter(LogDirectory(logDirectory, "$specId.log"))
                newLogger(listOf(ConsolePrinter, printer))
            } else {
                newLogger()
            }
        }

    internal fun setupLogger() {
        // Replaces the shared global logger, so every later logger.log call writes through the
        // "vs" strategy, e.g. to "vs.log" when a log directory is set.
        logger = loggerFor("vs")
    }

    fun stopServer() {
        // The same value serves as both grace period and hard timeout, in milliseconds.
        engine.stop(stopTimeout, stopTimeout)
    }

    /**
     * Expectations are not accepted through this method; the call does nothing.
     */
    override fun setExpectation(json: String) {}
    override fun close() {}
}

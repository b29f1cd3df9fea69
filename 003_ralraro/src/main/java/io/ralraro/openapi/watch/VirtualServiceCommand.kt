/*
 * Loads contracts and examples, validates their scenarios, and starts or reloads a
 * ContractStubServer that serves them. It then watches the spec and example paths and calls
 * startStubServer again on each change. The shared stubServer field holds the running server and
 * is replaced on every reload. The first startStubServer call ends by registering the watch and
 * blocking on shutdownLatch; a restart from the watcher returns to it. A JVM shutdown hook counts
 * the latch down and closes the server.
 */
package io.ralraro.openapi.watch

import application.StubLoaderEngine
import io.ralraro.core.Configuration
import io.ralraro.core.Feature
import io.ralraro.core.Scenario
import io.ralraro.core.log.consoleLog
import io.ralraro.core.log.logger
import io.ralraro.core.utilities.ContractPathData
import io.ralraro.core.utilities.consolePrintableURL
import io.ralraro.core.utilities.contractFilePathsFrom
import io.ralraro.core.utilities.contractStubPaths
import io.ralraro.core.utilities.exitIfAnyDoNotExist
import io.ralraro.mock.ScenarioStub
import io.ralraro.openapi.contract.rules.HttpMethodRule
import io.ralraro.openapi.contract.rules.LogMode
import io.ralraro.openapi.contract.rules.ScenarioRule
import io.ralraro.openapi.examples.ContractStubServer
import java.io.File
import java.util.concurrent.Callable
import java.util.concurrent.CountDownLatch
import picocli.CommandLine.Command
import picocli.CommandLine.Option

@Command(
    name = "virtual-service",
    mixinStandardHelpOptions = true,
    description = ["Start a stateful virtual service with contract"]
)
/**
 * When a stubServer is passed in, the first start reloads stubs into it instead of creating and
 * starting a new server.
 */
class VirtualServiceCommand(
    private val stubLoader: StubLoaderEngine = StubLoaderEngine(),
    private var stubServer: ContractStubServer? = null
) : Callable<Unit> {
    @Option(names = ["--host"], description = ["Host for the virtual service"], defaultValue = "0.0.0.0")
    lateinit var host: String

    @Option(names = ["--port"], description = ["Port for the virtual service"], defaultValue = "9000")
    var port: Int = 0

    @Option(names = ["--examples"], description = ["Directories containing JSON examples"], required = false)
    var examples: List<String> = mutableListOf()

    @Option(names = ["--spec-file"], description = ["Paths to OpenAPI specs"], required = false)
    var specFiles: List<String> = mutableListOf()

    @Option(
        names = ["--log-mode"],
        description = ["Log mode for the virtual service. Valid values: \${COMPLETION-CANDIDATES}"],
        defaultValue = "ALL"
    )
    var logMode: LogMode = LogMode.ALL

    /**
     * With a count of one, a single shutdown call releases every thread waiting in
     * startStubServer.
     */
    private val shutdownLatch = CountDownLatch(1)

    /** Set once the files are watched; a restart from the watcher then returns to it. */
    private var watching = false
    private val lineSeparator = System.lineSeparator()

    /**
     * The hook is registered before loading, and its setup exits early if any resolved spec path
     * is missing.
     */
    fun start() {
        registerShutdownHook()
        startStubServer()
    }

    /**
     * Watch paths are computed with info logging silenced according to logMode. Errors from a
     * restart are logged rather than thrown out of the change callback.
     */
    private fun watchForChanges() {
        watching = true
        runSilently {
            val watchPaths = resolveSpecPaths() + examples
            logger.log("Watching for changes in the files: ${watchPaths.joinToString(", ")}")
            watchPaths
        }.let { ContractWatcher(it).watch(false) {
            logger.log("Restarting the virtual service..")
            runCatching {
                startStubServer()
            }.onFailure { ex -> consoleLog(ex, "Error starting server") }
        } }
    }

    private fun registerShutdownHook() {
        exitIfAnyDoNotExist(
            "The following specifications do not exist",
            resolveSpecPaths()
        )
        // If shutdown throws, the hook thread interrupts itself instead of propagating the
        // failure.
        Runtime.getRuntime().addShutdownHook(object : Thread() {
            override fun run() {
                runCatching {
                    shutdown()
                }.onFailure {
                    currentThread().interrupt()
                }
            }
        })
    }

    /**
     * Explicit --spec-file values take precedence; only when none are given do the paths come from
     * the config file's stub contracts.
     */
    private fun resolveSpecPaths(): List<String> {
        return specFiles.ifEmpty {
            contractStubPaths(Configuration.configFilePath).map { it.path }
        }
    }

    /**
     * Explicit --spec-file values take precedence, each wrapped with an empty first field; only
     * when none are given and the config file exists are its stub contracts used.
     */
    private fun resolveContractPaths(): List<ContractPathData> {
        return when {
            specFiles.isNotEmpty() -> specFiles.map { ContractPathData("", it) }
            File(Configuration.configFilePath).exists() -> contractFilePathsFrom(
                Configuration.configFilePath,
                ".ralraro"
            ) { it.stubContracts }

            else ->  specFiles.map { ContractPathData("", it) }
        }
    }

    private fun startStubServer() {
        // A loading failure is logged and treated as an empty stub list.
        val stubs = runSilently {
            runCatching {
                stubLoader.loadStubs(
                    resolveContractPaths(),
                    examples,
                    Configuration.configFilePath,
                    false
                )
            }
        }.onFailure { e -> consoleLog(e, "Error while loading stubs for the server") }.getOrDefault(emptyList())

        // With no stubs, no server is started or reloaded, but the files are still watched so that
        // a later edit retries the load.
        if (stubs.isEmpty()) {
            if (watching) return
            watchForChanges()
            shutdownLatch.await()
            return
        }

        logValidationErrors(stubs)

        val features = stubs.map { it.first }
        logInlineExamples(features)
        val scenarioStubs = stubs.flatMap { it.second }.also { logExternalExamples(it) }

        // An existing server is reloaded in place; otherwise a new one is created and started. Any
        // failure leaves stubServer null.
        val oldStubServer = stubServer
        stubServer = runCatching {
            if (oldStubServer != null) {
                oldStubServer.reloadStubs(features, scenarioStubs)
            } else {
                ContractStubServer(host, port, features, Configuration.configFilePath, scenarioStubs, logMode = logMode).also { it.startServer() }
            }
        }.onFailure { e -> consoleLog(e, "Error while starting the virtual service: ") }.getOrNull()

        logServerStatus(oldStubServer, stubServer)
        if (watching) return
        watchForChanges()
        shutdownLatch.await()
    }

    /**
     * A successful reload, with both servers non-null, falls through the when and logs nothing. On
     * a failed reload, stubServer is reset to the old server with all stubs removed.
     */
    private fun logServerStatus(oldStubServer: ContractStubServer?, newStubServer: ContractStubServer?) {
        runSilently {
            when {
                oldStubServer == null && newStubServer == null -> logger.log("Failed to initialize the virtual service.")
                oldStubServer == null && newStubServer != null -> logger.log("Virtual service is running on ${consolePrintableURL(host, port)}. Ctrl + C to stop.")
                oldStubServer != null && newStubServer == null -> {
                    logger.log("Virtual service restart failed.. No requests could be served with proper responses until the relevant issue is fixed.")
                    // Keep the previous server running, but with no stubs loaded
                    stubServer = oldStubServer.reloadStubs(emptyList(), emptyList())
                }
            }
        }
    }

    /**
     * Validation errors are only logged as an exception; loading and serving continue regardless.
     */
    private fun logValidationErrors(stubs: List<Pair<Feature, List<ScenarioStub>>>) {
        val scenarios = stubs.flatMap { (feature, _) -> feature.scenarios }
        val validationErrors = ScenarioValidator.validate(scenarios)
        if (validationErrors.isNotEmpty()) {
            val msg = buildString {
                append("\n\nThe following errors were found in the specifications:")
                append(validationErrors.joinToString(System.lineSeparator()))
            }
            consoleLog(Exception(msg))
        }
    }

    /**
     * The latch is counted down first, so waiting threads are released even if closing the server
     * throws.
     */
    private fun shutdown() {
        shutdownLatch.countDown()
        logger.log("Shutting down the virtual service..")
        stubServer?.close()
        logger.log("The virtual service is shut down.")
    }

    private fun logExternalExamples(scenarioStubs: List<ScenarioStub>) {
        runSilently {
            logger.log("${lineSeparator}Injecting the data read from the following external examples into the stub server's state..".prependIndent("  "))
            scenarioStubs.forEach {
                logger.log((it.filePath ?: "").prependIndent("  "))
            }
        }
    }

    private fun logInlineExamples(features: List<Feature>) {
        runSilently {
            logger.log("${lineSeparator}Injecting the data read from the following inline examples into the stub server's state..".prependIndent("  "))
            features.forEach {
                logger.log(it.stubsFromExamples.keys.joinToString(lineSeparator).prependIndent("  "))
            }
        }
    }

    // Runs the block with info logging disabled unless the log mode is ALL
    private fun <T> runSilently(block: () -> T): T {
        if (logMode != LogMode.ALL) {
            logger.disableInfoLogging()
        }
        // The finally block re-enables info logging even when the block throws, and also when
        // logMode is ALL and nothing was disabled.
        try {
            return block()
        } finally {
            logger.enableInfoLogging()
        }
    }

    /**
     * Each checker returns null for a passing scenario or an error message. Results are flattened
     * in scenario order and then checker order, so one scenario can yield several messages.
     */
    companion object ScenarioValidator {
        fun validate(scenarios: List<Scenario>): List<String> {
            val scenarioCheckers = listOf<ScenarioRule>(
                HttpMethodRule(),
                PostResponseIdChecker(),
            )
            return scenarios.flatMap { scenario ->
                scenarioCheckers.mapNotNull { checker ->
                    checker.validate(scenario)
                }
            }
        }
    }

    /**
     * Picocli invokes this method, which blocks inside start until shutdown releases the latch.
     */
    override fun call() {
        start()
    }
}

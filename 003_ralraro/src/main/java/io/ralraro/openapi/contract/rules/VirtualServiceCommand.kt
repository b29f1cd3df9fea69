/*
 * Picocli command that checks its input paths, loads stubs, starts a StubServer and keeps the
 * calling thread blocked until the JVM shuts down. call runs start, which runs prepare and then
 * startServer. prepare registers a shutdown hook. That hook's shutdown releases the latch that
 * startServer waits on, and then stops the server held in stubServer. Stub loading and the startup
 * message run under runWithLogMode.
 */
package io.ralraro.openapi.contract.rules

import application.StubLoaderEngine
import io.ralraro.core.Configuration.Companion.configFilePath
import io.ralraro.core.log.consoleLog
import io.ralraro.core.log.logger
import io.ralraro.core.utilities.ContractPathData
import io.ralraro.core.utilities.consolePrintableURL
import io.ralraro.core.utilities.contractFilePathsFrom
import io.ralraro.core.utilities.contractStubPaths
import io.ralraro.core.utilities.exitIfAnyDoNotExist
import io.ralraro.license.core.cli.Category
import io.ralraro.openapi.virtualservice.StubServer
import java.io.File
import java.util.concurrent.Callable
import java.util.concurrent.CountDownLatch
import picocli.CommandLine
import picocli.CommandLine.Command
import picocli.CommandLine.Option

@Command(
    name = "virtual-service",
    mixinStandardHelpOptions = true,
    description = ["Start a stateful virtual service with contract"]
)
@Category("OpenAPI")
class VirtualServiceCommand(
    private val loaderEngine: StubLoaderEngine = StubLoaderEngine(),
    private var stubServer: StubServer? = null
) : Callable<Any> {
    @CommandLine.Option(names = ["--host"], description = ["Host for the virtual service"], defaultValue = "0.0.0.0")
    lateinit var host: String

    @CommandLine.Option(names = ["--port"], description = ["Port for the virtual service"], defaultValue = "9000")
    var port: Int = 0

    @Option(names = ["--examples"], required = false, description = ["Directories containing JSON examples"])
    var examples: MutableList<String> = mutableListOf()

    @Option(names = ["--spec-file"], required = false, description = ["Paths to OpenAPI specs"])
    var specFiles: MutableList<String> = mutableListOf()

    @Option(names = ["--specs-dir"], required = false, description = ["Path to the directory containing OpenAPI specs"])
    var specsDir: File? = null

    @Option(names = ["--logs-dir"], required = false, description = ["Directory where logs will be stored"])
    var logsDir: File? = null

    @Option(names = ["--log-mode"], description = ["Log mode for the virtual service. Valid values: \${COMPLETION-CANDIDATES}"], defaultValue = "ALL")
    var logMode: LogMode = LogMode.ALL

    /**
     * Released once by shutdown. startServer waits on it, so the command thread stays parked while
     * the server runs.
     */
    private val shutdownLatch = CountDownLatch(1)

    fun start() {
        prepare()
        startServer()
    }

    private fun prepare() {
        if (this.specsDir == null) {
            val specPaths = resolveSpecPaths()
            exitIfAnyDoNotExist("The following specifications do not exist", specPaths)
        } else {
            // With a specs directory only the directory itself is checked; the individual spec
            // files are not resolved here.
            exitIfAnyDoNotExist("The following specification directory does not exist", listOf(this.specsDir!!.canonicalFile.absolutePath))
        }

        if (this.logsDir != null) {
            exitIfAnyDoNotExist("The provided log directory does not exist", listOf(this.logsDir!!.canonicalFile.absolutePath))
        }

        // The hook is registered before the server starts, so Ctrl+C at any later point releases
        // the latch. If no server was created yet, the safe call skips stopServer.
        Runtime.getRuntime().addShutdownHook(
            object : Thread() {
                override fun run() {
                    try {
                        shutdown()
                    } catch (e: Throwable) {
                        // A failure during shutdown only sets the hook thread's interrupt flag;
                        // the error is not logged.
                        Thread.currentThread().interrupt()
                    }
                }
            },
        )
    }

    private fun resolveSpecPaths(): List<String> {
        return if (specFiles.isEmpty()) {
            // When no --spec-file is given, the spec paths come from contractStubPaths applied to
            // the configuration file path.
            contractStubPaths(configFilePath).map { it.path }
        } else {
            specFiles
        }
    }

    private fun resolveContractPaths(): List<ContractPathData> {
        return if (File(configFilePath).exists()) {
            contractFilePathsFrom(
                configFilePath,
                ".ralraro",
            ) { it.stubContracts }
        } else {
            // Without a configuration file, each --spec-file becomes a ContractPathData whose
            // first argument is empty.
            specFiles.map { ContractPathData("", it) }
        }
    }

    private fun startServer() {
        // A loading error is logged and gives null. When specsDir is set, takeIf also gives null.
        // In either case the server starts with an empty stub list.
        val stubs = runWithLogMode(logMode) {
            runCatching {
                // Preloaded stubs are only used when no specs directory is given
                loaderEngine.loadStubs(
                    resolveContractPaths(),
                    examples,
                    configFilePath,
                    false,
                ).takeIf { specsDir == null }
            }.onFailure { e ->
                consoleLog(e, "Error while loading stubs for the server")
            }.getOrNull()
        } ?: emptyList()

        // Kept in the field so the shutdown hook can stop it. startServer runs on the new instance
        // before the latch wait.
        stubServer = StubServer(
            host,
            port,
            stubs,
            specsDir,
            specFiles,
            logsDir,
            logMode
        ).also { it.startServer() }

        runWithLogMode(logMode) {
            logger.log("Virtual service is running on " + consolePrintableURL(host, port) + ". Ctrl + C to stop.")
        }

        // Waits until shutdown counts the latch down, so call returns only after shutdown has
        // begun.
        shutdownLatch.await()
    }

    private fun shutdown() {
        shutdownLatch.countDown()
        logger.log("Shutting down the virtual service..")
        stubServer?.stopServer()
        logger.log("The virtual service is shut down.")
    }

    override fun call(): Any {
        start()
        return Unit
    }

    companion object {
        /**
         * Example: REQUEST_RESPONSE disables info logging while the block runs. ALL skips the
         * disable step. In both cases the finally re-enables info logging, even if the block
         * throws.
         */
        fun <T> runWithLogMode(logMode: LogMode, block: () -> T): T {
            if (logMode != LogMode.ALL) logger.disableInfoLogging()
            return try {
                block()
            } finally {
                logger.enableInfoLogging()
            }
        }
    }
}

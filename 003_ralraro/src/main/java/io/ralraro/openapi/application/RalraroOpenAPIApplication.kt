/*
 * Starts the command-line application: main first sets process-wide hooks (automatic usage width,
 * forwarding of java.util.logging, codec initializers for stubs and proxies, and an optional
 * uncaught-exception handler), then builds the picocli command tree with its subcommands. After
 * that it prints the version banner and either shows usage or runs the command and exits with its
 * result code. The hooks are set before any command executes.
 */
package io.ralraro.openapi.application

import io.ralraro.core.utilities.SystemExit
import io.ralraro.core.utilities.UncaughtExceptionHandler
import io.ralraro.async.ralraro.async.core.JULForwarder
import io.ralraro.openapi.internal.codec.HttpStubCodecConfigurer
import io.ralraro.openapi.internal.codec.ProxyCodecConfigurer
import io.ralraro.proxy.Proxy
import io.ralraro.stub.HttpStub
import picocli.CommandLine

class RalraroOpenAPIApplication {
    companion object {
        @JvmStatic
        fun main(args: Array<String>) {
            configurePicocliUsageWidth()
            forwardJavaUtilLogging()
            setupCodecHooks()

            // The default handler is installed unless RALRARO_DEBUG_MODE is exactly "true"; an
            // unset variable or any other value installs it.
            if (System.getenv("RALRARO_DEBUG_MODE") != "true") {
                Thread.setDefaultUncaughtExceptionHandler(UncaughtExceptionHandler())
            }

            val commandLine = CommandLine(RalraroOpenAPICommand())
            RalraroOpenapiSubcommands.configure(commandLine)
            // Print the version banner unless the version was explicitly requested
            val versionRequested = args.any { it == "-V" || it == "--version" }
            if (!versionRequested) {
                commandLine.printVersionHelp(System.out)
                System.out.println()
            }

            // With no arguments the banner is still printed before usage, and main returns without
            // calling exitWith.
            if (args.isEmpty()) {
                commandLine.usage(System.out)
                return
            }

            val result = commandLine.execute(*args)

            SystemExit.exitWith(result)
        }

        private fun configurePicocliUsageWidth() {
            System.setProperty("picocli.usage.width", "auto");
        }

        private fun forwardJavaUtilLogging() {
            JULForwarder.forward()
        }

        private fun setupCodecHooks() {
            HttpStub.registerInitializer(HttpStubCodecConfigurer::configure)
            Proxy.registerInitializer(ProxyCodecConfigurer::configure)
        }
    }
}

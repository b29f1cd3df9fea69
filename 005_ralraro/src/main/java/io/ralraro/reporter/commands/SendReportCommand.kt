/*
 * Starts the report-sending command-line tool.
 */
package io.ralraro.reporter.commands

import io.ralraro.core.utilities.SystemExit
import picocli.CommandLine

fun main(args: Array<String>) {
    // Picocli parses the arguments into the command's options, then runs it; the process exits
    // with the command's exit code.
    SystemExit.exitWith(CommandLine(SendReportCommand()).execute(*args))
}

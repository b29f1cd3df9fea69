/*
 * Starts the report-sending command-line tool.
 */
package io.ralraro.reporter.commands

import picocli.CommandLine

fun main(args: Array<String>) {
    // Picocli parses the arguments into the command's options, then runs it.
    CommandLine(SendReportCommand()).execute(*args)
}

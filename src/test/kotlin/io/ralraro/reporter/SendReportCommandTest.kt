/*
 * Runs SendReportCommand through picocli in-process, and its main in a child JVM, checking exit
 * codes: 1 when no licence is found, 2 for an unknown option.
 */
package io.ralraro.reporter

import io.ralraro.reporter.commands.SendReportCommand
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import picocli.CommandLine
import java.io.File
import java.io.PrintWriter
import java.io.StringWriter

class SendReportCommandTest {
    @Test
    fun `send-report without a licence is refused at the licence check`() {
        val err = StringWriter()
        // Routing picocli's error writer into a StringWriter lets the test search the printed
        // exception text.
        val exitCode = CommandLine(SendReportCommand()).setErr(PrintWriter(err)).execute("--insights-server-url", "http://localhost:1")
        assertEquals(1, exitCode)
        assertTrue(err.toString().contains("LicenseNotFoundException: Ralraro could not find a valid license."), err.toString())
    }

    @Test
    fun `its main exits with the command's exit code`() {
        val java = File(System.getProperty("java.home"), "bin/java").path
        val process = ProcessBuilder(java, "-cp", System.getProperty("java.class.path"), "io.ralraro.reporter.commands.SendReportCommandKt", "--no-such-option")
            .redirectErrorStream(true).start()
        val output = process.inputStream.bufferedReader().readText()
        // Picocli reports usage errors with exit code 2.
        assertEquals(2, process.waitFor(), output)
    }
}

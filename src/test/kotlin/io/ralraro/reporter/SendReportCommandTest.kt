package io.ralraro.reporter

import io.ralraro.reporter.commands.SendReportCommand
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import picocli.CommandLine
import java.io.PrintWriter
import java.io.StringWriter

class SendReportCommandTest {
    @Test
    fun `send-report without a licence is refused at the licence check`() {
        val err = StringWriter()
        val exitCode = CommandLine(SendReportCommand()).setErr(PrintWriter(err)).execute("--insights-server-url", "http://localhost:1")
        assertEquals(1, exitCode)
        assertTrue(err.toString().contains("LicenseNotFoundException: Ralraro could not find a valid license."), err.toString())
    }
}

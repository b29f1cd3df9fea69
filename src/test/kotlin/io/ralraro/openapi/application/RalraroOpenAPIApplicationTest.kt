/*
 * Runs main with no arguments while System.out is swapped for an in-memory stream, then checks the
 * captured text begins with the version banner and includes the usage line.
 */
package io.ralraro.openapi.application

import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import java.io.ByteArrayOutputStream
import java.io.PrintStream

class RalraroOpenAPIApplicationTest {
    @Test
    fun `with no arguments the banner and the usage with its subcommands are printed`() {
        val out = ByteArrayOutputStream()
        val original = System.out
        System.setOut(PrintStream(out, true))
        try {
            RalraroOpenAPIApplication.main(emptyArray())
        } finally {
            // Restored in finally so a throwing main cannot leave later tests printing into the
            // buffer.
            System.setOut(original)
        }
        val printed = out.toString()
        assertTrue(printed.startsWith("Ralraro OpenAPI Version: v1.25.2"), printed)
        assertTrue(printed.contains("Usage: ralraro-openapi"), printed)
    }
}

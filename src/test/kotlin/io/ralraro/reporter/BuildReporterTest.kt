/*
 * Checks BuildReporter.send against a short-lived HttpServer. A spec and a CTRF coverage report
 * are written under the working directory's build folder, send posts a build report, and the
 * handler keeps the request path and body for the assertions. The second test points send at a
 * closed port and expects false. @AfterEach deletes the whole build folder of the working
 * directory.
 */
package io.ralraro.reporter

import com.sun.net.httpserver.HttpServer
import io.ralraro.reporter.api.client.OBJECT_MAPPER
import io.ralraro.reporter.generated.dto.build.BuildMetaData
import io.ralraro.reporter.internal.dto.ctrf.CtrfBuildReportPublisher
import org.junit.jupiter.api.AfterEach
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import java.io.File
import java.net.InetSocketAddress
import java.net.ServerSocket
import java.net.URL
import java.util.UUID

class BuildReporterTest {
    private val meta = BuildMetaData("main", "orders", "42", "https://git.example/orders")
    private val publisher = CtrfBuildReportPublisher("ralraro-reporter", "0.0.6")

    @AfterEach
    fun cleanUp() {
        File("build").deleteRecursively()
    }

    /**
     * A new random UUID is used for each send, with no config file path.
     */
    private fun send(url: URL) = BuildReporter.send(url, UUID.randomUUID(), meta, ralraroConfigFilePath = null, publisher = publisher)

    @Test
    fun `the build report with the scanned specs and the coverage report is posted to the server`() {
        File("build/specs/orders.yaml").apply { parentFile.mkdirs() }.writeText(
            "openapi: 3.0.0\ninfo: {title: t, version: '1'}\npaths:\n  /orders:\n    get:\n      responses:\n        '200': {description: ok}\n"
        )
        // The file holds only a summary count, so the check below can find that count inside the
        // posted report.
        File("build/reports/ralraro/test/ctrf/ctrf-report.json").apply { parentFile.mkdirs() }.writeText("""{"results":{"summary":{"tests":3}}}""")
        var received = ""
        // Port 0 gives an ephemeral port; the handler answers 201, and length -1 means no response
        // body.
        val server = HttpServer.create(InetSocketAddress("localhost", 0), 0).apply {
            createContext("/") { ex ->
                received = ex.requestURI.path + " " + ex.requestBody.readBytes().decodeToString()
                ex.sendResponseHeaders(201, -1); ex.close()
            }
            start()
        }
        try {
            assertTrue(send(URL("http://localhost:${server.address.port}")))
        } finally {
            server.stop(0)
        }
        // limit = 2 keeps spaces inside the JSON body from splitting it further.
        val (path, body) = received.split(" ", limit = 2)
        val report = OBJECT_MAPPER.readTree(body)
        assertEquals("/api/reports/build", path)
        // The coverage file's content appears under api.coverage in the posted report.
        assertEquals(3, report["api"]["coverage"]["results"]["summary"]["tests"].asInt())
        val spec = report["centralRepo"]["specifications"][0]
        assertEquals(listOf("build/specs/orders.yaml", "/orders", "GET", "200"),
            listOf(spec["specification"], spec["operations"][0]["path"], spec["operations"][0]["method"], spec["operations"][0]["responseCode"]).map { it.asText() })
    }

    @Test
    fun `an unreachable server gives false`() {
        // The socket is closed at once, so nothing listens on that port when send runs.
        val port = ServerSocket(0).use { it.localPort }
        assertFalse(send(URL("http://localhost:$port")))
    }
}

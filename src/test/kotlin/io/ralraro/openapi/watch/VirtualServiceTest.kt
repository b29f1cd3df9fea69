/*
 * Runs the contract stub server as a virtual service on a free local port and drives it with
 * java.net.http requests. The tests cover seeded example resources, create, read, update, patch
 * and delete, error bodies, the Link header of an accepted POST, and reloading when an example
 * file changes. Each test writes pets.yaml and its examples into a fresh temporary folder and
 * starts a server, which the @AfterEach hook closes through the server field. One test runs
 * VirtualServiceCommand on a thread and counts ContractWatcher.watch frames on its stack; the last
 * test checks the command's validate on POST responses without an id.
 */
package io.ralraro.openapi.watch

import application.StubLoaderEngine
import io.ralraro.core.Configuration
import io.ralraro.core.utilities.ContractPathData
import io.ralraro.openapi.examples.ContractStubServer
import org.junit.jupiter.api.AfterEach
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir
import java.io.File
import java.net.ServerSocket
import java.net.URI
import java.net.http.HttpClient
import java.net.http.HttpRequest
import java.net.http.HttpResponse

/**
 * PATCH takes an object with no required keys, so partial bodies are accepted; POST has a 202 with
 * a required Link header beside its 201.
 */
private val petsSpec = """
openapi: 3.0.1
info: {title: Pets, version: "1"}
paths:
  /pets:
    get:
      responses:
        "200":
          description: ok
          content:
            application/json:
              schema: {type: array, items: {${'$'}ref: '#/components/schemas/Pet'}}
    post:
      requestBody:
        required: true
        content:
          application/json:
            schema: {${'$'}ref: '#/components/schemas/NewPet'}
      responses:
        "201":
          description: created
          content:
            application/json:
              schema: {${'$'}ref: '#/components/schemas/Pet'}
        "202":
          description: accepted
          headers:
            Link: {required: true, schema: {type: string}}
          content:
            application/json:
              schema: {${'$'}ref: '#/components/schemas/Pet'}
    delete:
      responses:
        "204": {description: all deleted}
  /pets/{id}:
    parameters:
      - {name: id, in: path, required: true, schema: {type: integer}}
    get:
      responses:
        "200":
          description: ok
          content:
            application/json:
              schema: {${'$'}ref: '#/components/schemas/Pet'}
    put:
      requestBody:
        required: true
        content:
          application/json:
            schema: {${'$'}ref: '#/components/schemas/NewPet'}
      responses:
        "200":
          description: ok
          content:
            application/json:
              schema: {${'$'}ref: '#/components/schemas/Pet'}
    patch:
      requestBody:
        required: true
        content:
          application/json:
            schema: {type: object, properties: {name: {type: string}, age: {type: integer}}}
      responses:
        "200":
          description: ok
          content:
            application/json:
              schema: {${'$'}ref: '#/components/schemas/Pet'}
components:
  schemas:
    NewPet:
      type: object
      required: [name]
      properties: {name: {type: string}, age: {type: integer}}
    Pet:
      type: object
      required: [id, name]
      properties: {id: {type: integer}, name: {type: string}, age: {type: integer}}
""".trimIndent()

class VirtualServiceTest {
    @TempDir
    lateinit var dir: File

    private val spec by lazy { File(dir, "pets.yaml").apply { writeText(petsSpec) } }
    // Binding port 0 lets the OS choose a free port, which is released at once so the server can
    // bind it.
    private val port = ServerSocket(0).use { it.localPort }
    // Kept so stop can close the server even when an assertion fails part-way through.
    private var server: ContractStubServer? = null
    private val client = HttpClient.newHttpClient()

    @AfterEach
    fun stop() {
        server?.close()
    }

    private fun example(name: String, json: String) =
        File(dir, "pets_examples").apply { mkdirs() }.resolve(name).writeText(json)

    // Loads the spec together with its pets_examples stubs, then hands the features and the
    // example stubs to the server as separate lists. The server is stored before startServer, so a
    // failed start is still closed afterwards.
    private fun start(configFilePath: String? = null): ContractStubServer {
        val stubs = StubLoaderEngine().loadStubs(listOf(ContractPathData("", spec.path)), emptyList(), File(dir, "none.yaml").path, false)
        return ContractStubServer("127.0.0.1", port, stubs.map { it.first }, configFilePath, stubs.flatMap { it.second }).also { server = it; it.startServer() }
    }

    private fun call(method: String, path: String, body: String? = null): Pair<Int, String> {
        // noBody is used when there is no body, and Content-Type is set only when a body is sent.
        val request = HttpRequest.newBuilder(URI("http://127.0.0.1:$port$path"))
            .method(method, body?.let { HttpRequest.BodyPublishers.ofString(it) } ?: HttpRequest.BodyPublishers.noBody())
            .apply { if (body != null) header("Content-Type", "application/json") }.build()
        return client.send(request, HttpResponse.BodyHandlers.ofString()).let { it.statusCode() to it.body() }
    }

    @Test
    fun `serves the examples and creates, reads, updates and deletes resources`() {
        example("rex.json", """{"http-request": {"method": "GET", "path": "/pets/7"}, "http-response": {"status": 200, "body": {"id": 7, "name": "Rex", "age": 3}}}""")
        start()

        assertEquals(200 to """{"id":7,"name":"Rex","age":3}""", call("GET", "/pets/7"))
        // The collection GET lists the resources seeded from the example file.
        assertEquals(200 to """[{"id":7,"name":"Rex","age":3}]""", call("GET", "/pets"))

        // The new resource gets id 8, one past the seeded 7, and can be read back at once.
        val (created, body) = call("POST", "/pets", """{"name": "Tom", "age": 2}""")
        assertEquals(201, created)
        assertEquals("""{"id":8,"name":"Tom","age":2}""", body)
        assertEquals(200 to """{"id":8,"name":"Tom","age":2}""", call("GET", "/pets/8"))

        // PUT replaces the body while keeping id 7 from the path; PATCH then changes only age.
        assertEquals(200 to """{"id":7,"name":"Max","age":5}""", call("PUT", "/pets/7", """{"name": "Max", "age": 5}"""))
        assertEquals(200 to """{"id":7,"name":"Max","age":6}""", call("PATCH", "/pets/7", """{"age": 6}"""))
        assertEquals(200 to """{"id":7,"name":"Max","age":6}""", call("GET", "/pets/7"))

        // DELETE on the collection empties it, as the following empty list shows.
        assertEquals(204, call("DELETE", "/pets").first)
        assertEquals(200 to "[]", call("GET", "/pets"))
    }

    @Test
    fun `an accepted POST sets only the Link header to its monitor, and PATCH keeps the stored non-patchable keys`() {
        example("rex.json", """{"http-request": {"method": "GET", "path": "/pets/7"}, "http-response": {"status": 200, "body": {"id": 7, "name": "Rex", "age": 3}}}""")
        // The config marks id as non-patchable for this server.
        start(File(dir, "ralraro.yaml").apply { writeText("virtualServiceNonPatchableKeys: [id]") }.path)

        // The Ralraro-Response-Code header selects the 202 response, which declares the required
        // Link header.
        val accepted = client.send(HttpRequest.newBuilder(URI("http://127.0.0.1:$port/pets")).POST(HttpRequest.BodyPublishers.ofString("""{"name": "Tom"}"""))
            .header("Content-Type", "application/json").header("Ralraro-Response-Code", "202").build(), HttpResponse.BodyHandlers.ofString())
        assertEquals(202, accepted.statusCode(), accepted.body())
        assertTrue(accepted.headers().firstValue("Content-Type").get().startsWith("application/json"))
        // Link holds a monitor link numbered 1, followed by a related link under /pets/.
        assertTrue(accepted.headers().firstValue("Link").get().startsWith("</monitor/1>;rel=related;title=monitor,</pets/"))

        assertEquals(200 to """{"id":7,"name":"Rex","age":4}""", call("PATCH", "/pets/7", """{"age": 4}"""))
        assertEquals(200 to """{"id":7,"name":"Rex","age":4}""", call("GET", "/pets/7"))
    }

    @Test
    fun `the command serves the given spec over the config's contracts and reloads it on a change without watching again`() {
        example("rex.json", """{"http-request": {"method": "GET", "path": "/pets/7"}, "http-response": {"status": 200, "body": {"id": 7, "name": "Rex"}}}""")
        // The server starts with no stubs; the command gets it as stubServer and loads the spec
        // into it.
        val running = ContractStubServer("127.0.0.1", port, emptyList(), null, emptyList()).also { server = it; it.startServer() }
        val original = Configuration.configFilePath
        // Configuration.configFilePath is global, so the original is restored in finally;
        // owners.yaml is never written, and GET /pets/7 must still be served from the given spec.
        Configuration.configFilePath = File(dir, "ralraro.yaml").apply { writeText("sources:\n  - stubContracts: [owners.yaml]") }.path
        try {
            val command = VirtualServiceCommand(stubServer = running).apply { specFiles = listOf(spec.path); host = "127.0.0.1" }
            // Daemon thread, so a command that keeps running cannot keep the JVM alive after the
            // test.
            val thread = Thread { command.call() }.apply { isDaemon = true; start() }
            awaitName("Rex")
            example("rex.json", """{"http-request": {"method": "GET", "path": "/pets/7"}, "http-response": {"status": 200, "body": {"id": 7, "name": "Max"}}}""")
            awaitName("Max")

            val deadline = System.currentTimeMillis() + 10_000
            // Counts ContractWatcher.watch frames on the command thread's stack; the loop waits up
            // to 10 seconds for exactly one, so a reload must not start a second watch.
            fun watchers() = thread.stackTrace.count { it.className == ContractWatcher::class.java.name && it.methodName == "watch" }
            while (watchers() != 1 && System.currentTimeMillis() < deadline) Thread.sleep(200)
            assertEquals(1, watchers())
        } finally {
            Configuration.configFilePath = original
        }
    }

    // Polls every 200 ms for up to 30 seconds, then asserts the exact body, so a timeout fails
    // with the actual response shown.
    private fun awaitName(name: String) {
        val deadline = System.currentTimeMillis() + 30_000
        while (!call("GET", "/pets/7").second.contains(name) && System.currentTimeMillis() < deadline) Thread.sleep(200)
        assertEquals(200 to """{"id":7,"name":"$name"}""", call("GET", "/pets/7"))
    }

    @Test
    fun `requests that match no example or no operation get the code's errors`() {
        start()
        // The 404 body lists the path variables that matched no stored resource.
        val (missing, missingBody) = call("GET", "/pets/99")
        assertEquals(404, missing)
        assertTrue(missingBody.startsWith("Resource not found for the given variables in the request: {id=99}"), missingBody)

        // PATCH on an unknown id gets its own 404 message, naming the id and the collection path.
        val (patch, patchBody) = call("PATCH", "/pets/99", """{"age": 1}""")
        assertEquals(404, patch)
        assertTrue(patchBody.startsWith("Resource with ID '99' not found at path '/pets'."), patchBody)

        // Both problems, the missing name and the wrong age type, appear in one 400 body.
        val (invalid, invalidBody) = call("POST", "/pets", """{"age": "old"}""")
        assertEquals(400, invalid)
        assertTrue(invalidBody.contains("Contract expected key named \"name\" was missing"), invalidBody)
        assertTrue(invalidBody.contains("age: Contract expected integer, request contained \"old\""), invalidBody)

        // A path outside the spec gets a 400, not a 404.
        assertEquals(400 to "No operation in the specification matches GET /owners", call("GET", "/owners"))
    }

    @Test
    fun `a changed example file is picked up while the service runs`() {
        example("rex.json", """{"http-request": {"method": "GET", "path": "/pets/7"}, "http-response": {"status": 200, "body": {"id": 7, "name": "Rex"}}}""")
        val running = start()
        assertEquals(200 to """{"id":7,"name":"Rex"}""", call("GET", "/pets/7"))

        // On a change the service loads the stubs again into the running server, as VirtualServiceCommand does.
        Thread {
            // The watcher runs on its own daemon thread so the test can go on while it waits for
            // changes.
            ContractWatcher(listOf(spec.path)).watch(false) {
                // The temporary folder is removed after the test, which the watcher sees too.
                if (!spec.exists()) return@watch
                // Each change loads the spec and examples anew and swaps them into the running
                // server.
                val stubs = StubLoaderEngine().loadStubs(listOf(ContractPathData("", spec.path)), emptyList(), "none.yaml", false)
                running.reloadStubs(stubs.map { it.first }, stubs.flatMap { it.second })
            }
        }.apply { isDaemon = true }.start()
        // The pause gives the watcher time to start before the example file is rewritten.
        Thread.sleep(500)
        example("rex.json", """{"http-request": {"method": "GET", "path": "/pets/7"}, "http-response": {"status": 200, "body": {"id": 7, "name": "Changed"}}}""")
        awaitName("Changed")
    }

    @Test
    fun `a POST operation whose response has no id key is reported`() {
        // Every POST response of the original spec requires id, so validate reports nothing.
        val feature = StubLoaderEngine().loadStubs(listOf(ContractPathData("", spec.path)), emptyList(), "none.yaml", false).single().first
        assertEquals(emptyList<String>(), VirtualServiceCommand.validate(feature.scenarios))

        val noId = io.ralraro.core.parseContractFileToFeature(File(dir, "owners.yaml").apply {
            // The search text must match the Pet lines exactly, indentation included, or the spec
            // stays unchanged and the error count check fails.
            writeText(petsSpec.replace("required: [id, name]\n      properties: {id: {type: integer},", "required: [name]\n      properties: {"))
        })
        // Both POST responses, 201 and 202, lack the id.
        val errors = VirtualServiceCommand.validate(noId.scenarios)
        assertEquals(2, errors.size, errors.toString())
        // Each error carries the same wording, one for each POST response.
        assertTrue(errors.all { it.contains("must contain 'id' key in the response for POST requests") }, errors.toString())
    }
}

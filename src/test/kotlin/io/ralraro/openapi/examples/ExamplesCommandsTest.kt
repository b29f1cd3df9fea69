/*
 * Drives the examples subcommands generate, validate, fix and export end to end through picocli
 * against a small pets OpenAPI spec in a temporary folder, checking exit codes and captured
 * console text. Each test writes the spec on first use, may place example JSON files in the
 * pets_examples folder beside it, runs commands through run, and then checks printed messages or
 * the files left behind. The last two tests skip the command line and call ScenarioFilter and
 * Feature.matches directly, to pin the filter syntax and the object-key rules.
 */
package io.ralraro.openapi.examples

import io.ralraro.core.examples.server.ScenarioFilter
import io.ralraro.core.parseContractFileToFeature
import io.ralraro.mock.ScenarioStub
import io.ralraro.openapi.application.RalraroOpenAPICommand
import io.ralraro.openapi.application.RalraroOpenapiSubcommands
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir
import picocli.CommandLine
import java.io.ByteArrayOutputStream
import java.io.File
import java.io.PrintStream

/**
 * Three operations; the POST request and response and the /pets/{id} operation carry the inline
 * examples REX and ONE, which validate and export read. The ${'$'} escape keeps the dollar of $ref
 * literal inside the Kotlin raw string.
 */
private val petsSpec = """
openapi: 3.0.1
info: {title: Pets, version: "1"}
paths:
  /pets:
    get:
      parameters:
        - {name: type, in: query, schema: {type: string}}
      responses:
        "200":
          description: ok
          content:
            application/json:
              schema: {type: array, items: {${'$'}ref: '#/components/schemas/Pet'}}
    post:
      requestBody:
        content:
          application/json:
            schema: {${'$'}ref: '#/components/schemas/NewPet'}
            examples:
              REX: {value: {name: Rex, age: 3}}
      responses:
        "201":
          description: created
          content:
            application/json:
              schema: {${'$'}ref: '#/components/schemas/Pet'}
              examples:
                REX: {value: {id: 1, name: Rex, age: 3}}
  /pets/{id}:
    get:
      parameters:
        - {name: id, in: path, required: true, schema: {type: integer}, examples: {ONE: {value: 1}}}
      responses:
        "200":
          description: ok
          content:
            application/json:
              schema: {${'$'}ref: '#/components/schemas/Pet'}
              examples:
                ONE: {value: {id: 1, name: Rex, age: 3}}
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

class ExamplesCommandsTest {
    // JUnit injects a fresh directory for each test, so example folders never carry over between
    // tests.
    @TempDir
    lateinit var dir: File

    // Lazy so the file is written only after JUnit has set dir; the first use of spec in a test is
    // what creates it.
    private val spec by lazy { File(dir, "pets.yaml").apply { writeText(petsSpec) } }
    // A getter rather than a stored value, because dir is not set while the instance is being
    // built; the folder name is the spec's base name plus _examples, where generate writes and
    // validate reads in these tests.
    private val examples get() = File(dir, "pets_examples")

    // Builds a new command line on every call so no option values carry over from an earlier run.
    // It sends stdout and stderr into one buffer so messages on either stream can be checked, and
    // returns the exit code with everything printed.
    private fun run(vararg args: String): Pair<Int, String> {
        val out = ByteArrayOutputStream()
        val (originalOut, originalErr) = System.out to System.err
        System.setOut(PrintStream(out, true))
        System.setErr(PrintStream(out, true))
        try {
            val commandLine = CommandLine(RalraroOpenAPICommand()).also { RalraroOpenapiSubcommands.configure(it) }
            // The buffer is read after execute returns but before finally restores the streams, so
            // it holds all of the command's output.
            return commandLine.execute(*args) to out.toString()
        } finally {
            System.setOut(originalOut)
            System.setErr(originalErr)
        }
    }

    // Writes a minimal stub with only method, path, status and body; body is spliced in unquoted,
    // so callers pass JSON text. mkdirs runs on every call so the first example also creates the
    // folder.
    private fun exampleFile(name: String, method: String, path: String, status: Int, body: String) =
        File(examples.apply { mkdirs() }, name).apply {
            writeText("""{"http-request": {"method": "$method", "path": "$path"}, "http-response": {"status": $status, "body": $body}}""")
        }

    @Test
    fun `generate writes one example per operation and leaves an existing valid one`() {
        // Three operations give three files named by path, method and status; the expected names
        // show how the /pets/{id} template is flattened into a file name.
        val (code, output) = run("generate", "--spec-file", spec.path)
        assertEquals(0, code, output)
        assertEquals(listOf("pets_GET_200.json", "pets_POST_201.json", "pets_id__GET_200.json"), examples.list()!!.sorted())
        assertTrue(output.contains("Examples created: 3"), output)

        // Clauses joined by && select only GET /pets/{id}; its example was just generated and is
        // valid, so it is reported as existing and nothing new is written.
        val (_, again) = run("generate", "--spec-file", spec.path, "--filter", "METHOD='GET' && PATH='/pets/{id}'")
        assertTrue(again.contains("Example exists for GET /pets/{id} -> 200"), again)
        assertTrue(again.contains("Examples created: 0"), again)
    }

    @Test
    fun `validate passes on generated and inline examples and fails with the reason on a wrong one`() {
        // Generating first gives every operation a file example before validation.
        run("generate", "--spec-file", spec.path)
        val (code, output) = run("validate", "--spec-file", spec.path)
        assertEquals(0, code, output)
        // The inline example of the second GET operation is checked against its own operation.
        assertTrue(output.contains("The example named 'ONE' in spec '${spec.path}' is valid."), output)

        // /pets/7 matches the /pets/{id} template, so the string id breaks Pet's integer schema
        // and the whole run exits with 1.
        exampleFile("wrong.json", "GET", "/pets/7", 200, """{"id": "seven", "name": "Rex"}""")
        val (failed, report) = run("validate", "--spec-file", spec.path)
        assertEquals(1, failed, report)
        // The report nests RESPONSE, then BODY, then the key, each part prefixed by >>.
        assertTrue(report.contains(">> RESPONSE: >> BODY: >> id: Expected integer, actual was \"seven\""), report)
    }

    @Test
    fun `competing examples fail in STRICT mode and only warn in LENIENT mode`() {
        // Same request as the inline ONE example, GET /pets/1, with another response; with no mode
        // given the run treats the clash as an error and exits with 1.
        exampleFile("same-as-inline.json", "GET", "/pets/1", 200, """{"id": 2, "name": "Tom"}""")
        val (strict, strictOutput) = run("validate", "--spec-file", spec.path)
        assertEquals(1, strict, strictOutput)
        assertTrue(strictOutput.contains("ERROR: Competing requests detected"), strictOutput)
        assertTrue(strictOutput.contains("same-as-inline.json'"), strictOutput)

        // The same clash under LENIENT is only a warning, and the exit code is 0.
        val (lenient, lenientOutput) = run("validate", "--spec-file", spec.path, "--competing-example-detection", "LENIENT")
        assertEquals(0, lenient, lenientOutput)
        assertTrue(lenientOutput.contains("WARNING: Competing requests detected"), lenientOutput)

        // Array items with other keys, in another order, make other requests: no competition, no crash.
        val tags = File(dir, "tags.yaml").apply { writeText("""
            openapi: 3.0.1
            info: {title: Tags, version: "1"}
            paths:
              /tags:
                post:
                  requestBody:
                    content:
                      application/json:
                        schema: {type: array, items: {type: object, required: [a], properties: {a: {type: integer}, b: {type: integer}}}}
                  responses:
                    "204": {description: ok}
        """.trimIndent()) }
        // The folder name tags_examples follows the spec's base name; the stubs carry no response
        // body because the 204 declares no content.
        listOf("t1" to """[{"a": 1}, {"a": 1, "b": 2}]""", "t2" to """[{"a": 1, "b": 2}, {"a": 1}]""").forEach { (name, body) ->
            File(dir, "tags_examples").apply { mkdirs() }.resolve("$name.json")
                .writeText("""{"http-request": {"method": "POST", "path": "/tags", "body": $body}, "http-response": {"status": 204}}""")
        }
        // Exit code 0 also shows that both arrays validate against the item schema.
        val (arrays, arraysOutput) = run("validate", "--spec-file", tags.path)
        assertEquals(0, arrays, arraysOutput)
        assertFalse(arraysOutput.contains("Competing requests detected"), arraysOutput)
    }

    @Test
    fun `fix mends a wrong example and lists fixed, skipped and failed files`() {
        // One example breaks the schema, one is already valid, and one matches no operation at
        // all; each gets its own message from fix.
        val wrong = exampleFile("wrong.json", "GET", "/pets/7", 200, """{"id": "seven", "name": "Rex"}""")
        exampleFile("valid.json", "GET", "/pets/8", 200, """{"id": 8, "name": "Tom"}""")
        exampleFile("unknown.json", "DELETE", "/nothing", 200, "{}")

        // The exit code is ignored here; only the messages and the rewritten file are checked.
        val (_, output) = run("fix", "--spec-file", spec.path)
        assertTrue(output.contains("The example 'wrong.json' is fixed."), output)
        assertTrue(output.contains("Skipping the example 'valid.json' as it is already valid."), output)
        assertTrue(output.contains("An error occurred while fixing 'unknown.json': No operation in the specification matches DELETE /nothing"), output)

        // Reading the file back shows fix rewrites it in place: the valid name is kept, and since
        // the result must match the spec, the string id has been replaced.
        val fixed = ScenarioStub.readFromFile(wrong)
        assertEquals("Rex", (fixed.response.body as io.ralraro.core.value.JSONObjectValue).jsonObject["name"]?.toStringLiteral())
        assertTrue(parseContractFileToFeature(spec).matches(fixed) is io.ralraro.core.Result.Success)
    }

    @Test
    fun `generate and fix take values from the dictionary, named or beside the spec, when they match the schema`() {
        // Picks the request or the response body of a stub and casts it to a JSON object.
        fun body(stub: ScenarioStub, request: Boolean = false) =
            ((if (request) stub.request.body else stub.response.body) as io.ralraro.core.value.JSONObjectValue).jsonObject
        // Keys name a schema with its properties ("Pet") or a dotted schema.property
        // ("NewPet.name"); a list offers choices, which is why the checks accept either name. The
        // age "old" does not fit the integer schema.
        val dictionary = File(dir, "words.json").apply { writeText("""{"Pet": {"name": ["Tom", "Kit"], "age": "old"}, "NewPet.name": "Fluffy"}""") }
        try {
            // Clearing RALRARO_STUB_DICTIONARY in finally stops a value left in that property from
            // reaching later tests in the same JVM.
            run("generate", "--spec-file", spec.path, "--dictionary", dictionary.path).let { assertEquals(0, it.first, it.second) }
        } finally {
            System.clearProperty("RALRARO_STUB_DICTIONARY")
        }
        val post = ScenarioStub.readFromFile(File(examples, "pets_POST_201.json"))
        // The POST request body follows the NewPet schema, so it gets the dotted entry, while the
        // response follows Pet and gets one of the listed names.
        assertEquals("Fluffy", body(post, request = true)["name"]?.toStringLiteral())
        assertTrue(body(post)["name"]?.toStringLiteral() in setOf("Tom", "Kit"), body(post).toString())

        // Without --dictionary, <spec name>_dictionary.json beside the spec is read; "old" is no integer, so age is made anew.
        dictionary.renameTo(File(dir, "pets_dictionary.json"))
        // id 7 fits the schema, but name 5 and age "two" do not, so fix must produce new values
        // for both.
        val wrong = exampleFile("wrong.json", "GET", "/pets/7", 200, """{"id": 7, "name": 5, "age": "two"}""")
        run("fix", "--spec-file", spec.path)
        val fixed = ScenarioStub.readFromFile(wrong)
        assertTrue(body(fixed)["name"]?.toStringLiteral() in setOf("Tom", "Kit"), body(fixed).toString())
        assertTrue(parseContractFileToFeature(spec).matches(fixed) is io.ralraro.core.Result.Success)
    }

    @Test
    fun `export writes the inline examples as files and says how many`() {
        // The inline examples are counted by name: REX and ONE each span a request and a response,
        // so two files are written.
        val (code, output) = run("export", "--spec-file", spec.path)
        assertEquals(0, code, output)
        assertTrue(output.contains("Successfully Exported 2 examples to ${examples.path}"), output)
        // The request path comes from the ONE parameter example, whose value is 1.
        val one = ScenarioStub.readFromFile(File(examples, "ONE.json"))
        assertEquals("/pets/1", one.request.path)
        assertEquals(200, one.response.status)
    }

    @Test
    fun `a missing spec file gives each command's own message and exit code 1`() {
        // validate echoes the path as given, generate uses its absolute form, and export names
        // only the file, so each expected message is built differently.
        val missing = File(dir, "nope.yaml").path
        listOf(
            "validate" to "Could not find file $missing",
            "generate" to "Could not find file ${File(missing).absolutePath}",
            "export" to "Failed while exporting the inline examples from nope.yaml",
        ).forEach { (command, message) ->
            val (code, output) = run(command, "--spec-file", missing)
            assertEquals(1, code, "$command: $output")
            assertTrue(output.contains(message), "$command: $output")
        }
    }

    @Test
    fun `scenario filter clauses are joined by and, hold any listed value and match status ranges`() {
        // Scenario names take the form "METHOD path -> status", which the name filters below match
        // against.
        val scenarios = parseContractFileToFeature(spec).scenarios
        fun names(filter: String? = null, name: String? = null, notName: String? = null) =
            scenarios.filter { ScenarioFilter(name, notName, filter).matches(it) }.map { it.name }

        // PATH compares the whole template, so /pets/{id} is left out.
        assertEquals(listOf("GET /pets -> 200", "POST /pets -> 201"), names("PATH='/pets'"))
        // Every clause must hold: "GET,POST" allows either method, the later METHOD='POST' narrows
        // it to one, and 2xx covers both 200 and 201.
        assertEquals(listOf("POST /pets -> 201"), names("METHOD='GET,POST' && STATUS='2xx' && PATH='/pets' && METHOD='POST'"))
        // Only the collection GET declares the type query parameter.
        assertEquals(listOf("GET /pets -> 200"), names("QUERY-PARAM='type'"))
        // "GET" keeps both GET scenarios; "GET /pets ->" then removes only the collection GET,
        // because "GET /pets/{id} -> 200" does not contain that text.
        assertEquals(listOf("GET /pets/{id} -> 200"), names(name = "GET", notName = "GET /pets ->"))
    }

    @Test
    fun `object rules - required keys, optional keys and unexpected keys`() {
        val feature = parseContractFileToFeature(spec)
        // Every call overwrites the same check.json, so each check sees only its own body.
        fun check(body: String): String {
            val stub = ScenarioStub.readFromFile(exampleFile("check.json", "GET", "/pets/3", 200, body))
            return feature.matches(stub).let { if (it is io.ralraro.core.Result.Failure) it.reportString() else "ok" }
        }
        assertEquals("ok", check("""{"id": 3, "name": "Tom"}"""))
        assertTrue(check("""{"id": 3}""").contains("Expected key named \"name\" was missing"))
        assertTrue(check("""{"id": 3, "name": "Tom", "colour": "black"}""").contains("Key named \"colour\" was unexpected"))
        // Only failure is asserted here: "old" breaks the integer type of age, and the message is
        // not checked.
        assertFalse(check("""{"id": 3, "name": "Tom", "age": "old"}""") == "ok")
    }
}

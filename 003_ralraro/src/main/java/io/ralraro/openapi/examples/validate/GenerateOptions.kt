/*
 * Holds the generate subcommand's picocli options, mixed into GenerateCommand, which reads every
 * field. The spec file may arrive as --spec-file or as a hidden optional positional argument, and
 * the remaining options shape which examples are generated and how.
 */
package io.ralraro.openapi.examples.validate

import picocli.CommandLine
import java.io.File

class GenerateOptions {
    /**
     * Hidden from help; the default comes from the RALRARO_FILTER_NAME environment variable, and
     * the field is passed as ScenarioFilter's first argument.
     */
    @CommandLine.Option(
        names = ["--filter-name"],
        description = ["Use only APIs with this value in their name"],
        hidden = true,
        defaultValue = "\${env:RALRARO_FILTER_NAME}"
    )
    var filterName: String = ""

    /**
     * Its default likewise comes from RALRARO_FILTER_NOT_NAME, and it becomes ScenarioFilter's
     * second argument.
     */
    @CommandLine.Option(
        names = ["--filter-not-name"],
        description = ["Use only APIs which do not have this value in their name"],
        hidden = true,
        defaultValue = "\${env:RALRARO_FILTER_NOT_NAME}"
    )
    var filterNotName: String = ""

    @CommandLine.Option(
        names = ["--extensive"],
        description = ["Generate all examples (by default, generates one example per 2xx API)"],
        defaultValue = "false"
    )
    var extensive: Boolean = false

    /**
     * Index 0 with arity 0..1 makes the positional file optional; GenerateCommand rejects it when
     * --spec-file is also set.
     */
    @CommandLine.Parameters(
        description = ["Specification file path"],
        index = "0",
        arity = "0..1",
        hidden = true
    )
    var positionalSpecFile: File? = null

    @CommandLine.Option(
        names = ["--spec-file"],
        required = false,
        description = ["Specification file path"]
    )
    var specFile: File? = null

    @CommandLine.Option(
        names = ["--debug"],
        description = ["Debug logs"]
    )
    /**
     * Passed to RalraroOpenAPICommand.configureLogger after the spec file is resolved.
     */
    var debug = false

    @CommandLine.Option(
        names = ["--dictionary"],
        required = false,
        description = ["Dictionary File Path, defaults to <spec-file-name>_dictionary.json"]
    )
    var dictionaryFile: File? = null

    /**
     * The text is passed as ScenarioFilter's third argument; the help shows the expected syntax,
     * such as METHOD='GET,POST' to keep two methods.
     */
    @CommandLine.Option(
        names = ["--filter"],
        required = false,
        description = [
            "\nFilter tests matching the specified filtering criteria\n" +
            "\n" +
            "You can filter tests based on the following keys:\n" +
            "- `METHOD`: HTTP methods (e.g., GET, POST)\n" +
            "- `PATH`: Request paths (e.g., /users, /product)\n" +
            "- `STATUS`: HTTP response status codes (e.g., 200, 400)\n" +
            "- `HEADERS`: Request headers (e.g., Accept, X-Request-ID)\n" +
            "- `QUERY-PARAM`: Query parameters (e.g., status, productId)\n" +
            "- `EXAMPLE-NAME`: Example name (e.g., create-product, active-status)\n" +
            "\n" +
            "To specify multiple values for the same filter, separate them with commas. \n" +
            "For example, to filter by HTTP methods: \n" +
            "--filter=\"METHOD='GET,POST'\"\n" +
            "           "
        ]
    )
    var filter: String = ""

    @CommandLine.Option(
        names = ["--allow-only-mandatory-keys-in-payload"],
        required = false,
        description = ["Generate examples with only mandatory keys in the json request and response payloads"]
    )
    var allowOnlyMandatoryKeys: Boolean = false
}

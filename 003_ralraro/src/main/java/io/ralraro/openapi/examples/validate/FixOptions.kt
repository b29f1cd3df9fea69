/*
 * Holds the fix subcommand's picocli options, mixed into FixCommand; specFile is required, while a
 * null examplesDir or dictionaryFile means the option was not given, so FixCommand falls back to a
 * default or skips the step.
 */
package io.ralraro.openapi.examples.validate

import picocli.CommandLine
import java.io.File

class FixOptions {
    @CommandLine.Option(
        names = ["--spec-file"],
        required = true,
        description = ["Specification file path"]
    )
    lateinit var specFile: File

    @CommandLine.Option(
        names = ["--examples-dir", "--examples"],
        required = false,
        description = ["Examples directory Path, defaults to <spec-file-name>_examples"]
    )
    var examplesDir: File? = null

    @CommandLine.Option(
        names = ["--dictionary"],
        required = false,
        description = ["Dictionary File Path, defaults to <spec-file-name>_dictionary.json"]
    )
    var dictionaryFile: File? = null
}

/*
 * Finds the folder that holds a spec's external examples, lists the JSON files in it, and
 * validates one stub example by passing the whole match to the feature.
 */
package io.ralraro.core.examples.module

import io.ralraro.core.Feature
import io.ralraro.core.Result
import io.ralraro.mock.ScenarioStub
import java.io.File

class ExampleModule {
    /** The examples of "orders.yaml" live in "orders_examples" beside it. */
    fun defaultExternalExampleDirFrom(specFile: File): File =
        specFile.absoluteFile.parentFile.resolve("${specFile.nameWithoutExtension}_examples")

    /**
     * Subfolders are walked too, and sorting by path keeps the order the same from run to run.
     */
    fun exampleFilesIn(examplesDir: File): List<File> =
        examplesDir.walk().filter { it.isFile && it.extension == "json" }.sortedBy { it.path }.toList()
}

class ExampleValidationModule {
    fun validateExample(feature: Feature, example: ScenarioStub): Result = feature.matches(example)
}

/*
 * Logs which examples are loaded into the stub server's state, first external example files from
 * the feature-stub pairs and then inline examples keyed on each feature. Running the instance as a
 * function does the same logging.
 */
package io.ralraro.openapi.virtualservice

import io.ralraro.core.Feature
import io.ralraro.core.log.logger
import io.ralraro.mock.ScenarioStub
import io.ralraro.openapi.internal.LogSeparator

internal class ExamplesLogger(
    val featureStubs: List<Pair<Feature, List<ScenarioStub>>>
): () -> Unit {
    fun logExamples() {
        // External stubs from all features are flattened into one list, so the section is reported
        // as empty only when every feature has none.
        val externalStubs = featureStubs.flatMap { it.second }
        val features = featureStubs.map { it.first }
        logger.log("${LogSeparator.sectionPrefix()}External examples:")
        if (externalStubs.isEmpty()) {
            logger.log("  No external examples found.")
        } else {
            logger.log("  Injecting the following external examples into the stub server's state:")
            externalStubs.forEach { logger.log("  ${it.filePath ?: ""}") }
        }

        logger.log("${LogSeparator.sectionPrefix()}Inline examples:")
        // Inline examples are listed by their map keys, feature by feature.
        if (features.none { it.stubsFromExamples.isNotEmpty() }) {
            logger.log("  No inline examples found.")
        } else {
            logger.log("  Injecting the following inline examples into the stub server's state:")
            features.forEach { feature ->
                feature.stubsFromExamples.keys.forEach { logger.log("  $it") }
            }
        }
    }

    override fun invoke() {
        logExamples()
    }
}

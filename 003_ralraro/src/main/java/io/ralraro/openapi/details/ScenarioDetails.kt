/*
 * Holds a fixed snapshot of a Scenario's fields for result reporting; toScenarioDetails fills it
 * by passing each field across and calling the scenario's testDescription() once.
 */
package io.ralraro.openapi.details

import io.ralraro.core.Scenario
import io.ralraro.core.ScenarioDetailsForResult

data class ScenarioDetails(
    override val ignoreFailure: Boolean,
    override val method: String,
    override val name: String,
    override val path: String,
    override val status: Int,
    val testDescription: String,
    val requestContentType: String
) : ScenarioDetailsForResult {
    override fun testDescription(): String {
        return testDescription
    }

    companion object {
        /**
         * Because this extension is declared in the companion object, callers outside
         * ScenarioDetails must import it before using it.
         */
        fun Scenario.toScenarioDetails(): ScenarioDetails {
            // Scenarios without a request content type are treated as JSON
            return ScenarioDetails(ignoreFailure, method, name, path, status, testDescription = testDescription(), requestContentType = requestContentType ?: "application/json")
        }
    }
}

/*
 * Checks a scenario's HTTP method against a fixed set and reports unsupported ones.
 */
package io.ralraro.openapi.contract.rules

import io.ralraro.core.Scenario

class HttpMethodRule : ScenarioRule {
    private val allowedMethods = setOf("GET", "POST", "PUT", "DELETE", "PATCH", "HEAD", "OPTIONS")

    override fun validate(scenario: Scenario): String? {
        // The set lookup is case-sensitive, so a lowercase "get" is reported as invalid.
        if (scenario.method !in allowedMethods) {
            return "Invalid HTTP method ${scenario.method} in path ${scenario.path}. Supported methods are: ${allowedMethods.joinToString(", ")}"
        }
        return null
    }
}

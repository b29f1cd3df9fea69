/*
 * Requires each 2xx POST scenario whose resolved response body is a JSON object to declare the id
 * field that ResponseHelpers picks for it. Any other scenario passes with null.
 */
package io.ralraro.openapi.contract.rules

import io.ralraro.core.Scenario
import io.ralraro.core.pattern.JSONObjectPattern
import io.ralraro.openapi.virtualservice.StubResponseResolver.ResponseHelpers

class PostResponseIdRule: ScenarioRule {
    override fun validate(scenario: Scenario): String? {
        if (scenario.method == "POST" && scenario.isA2xxScenario()) {
            val pattern = scenario.resolvedResponseBodyPattern()
            val idField = ResponseHelpers.getIdField(scenario)
            // Response bodies that are not JSON objects, such as arrays or primitives, are not
            // checked.
            if (pattern is JSONObjectPattern) {
                // A key with a trailing '?' also satisfies the rule, so an optional "id?" passes
                // as well as "id".
                if (!pattern.pattern.keys.any { it in setOf(idField, "$idField?") }) {
                    return """
                    Operation: ${scenario.defaultAPIDescription}, must contain '$idField' key in the response for POST requests.
                    Note - You can specify a different identifier key in the OpenAPI spec using x-id-field extension property in the response body schema.
                    """.trimIndent()
                }
            }
        }
        return null
    }
}

/*
 * Flags successful POST scenarios whose resolved JSON-object response body lacks the identifier
 * key that ContractStubServer gives for the scenario, and returns an explanatory message. Every
 * other scenario yields null, which callers treat as no error.
 */
package io.ralraro.openapi.watch

import io.ralraro.core.Scenario
import io.ralraro.core.pattern.JSONObjectPattern
import io.ralraro.openapi.contract.rules.ScenarioRule
import io.ralraro.openapi.examples.ContractStubServer

class PostResponseIdChecker : ScenarioRule {
    override fun validate(scenario: Scenario): String? {
        if(scenario.method != "POST") return null

        if(!scenario.isA2xxScenario()) return null

        val responseBodyPattern = scenario.resolvedResponseBodyPattern()

        val idKey = ContractStubServer.getIdField(scenario)

        // Array, scalar or other non-object response bodies are not checked here, so they pass
        // even without an id key.
        if (responseBodyPattern !is JSONObjectPattern)
            return null

        // The id key may also be declared as optional ("<key>?")
        val containsIdKey = responseBodyPattern.pattern.keys.any { key -> setOf(idKey, "$idKey?").contains(key) }

        if (!containsIdKey) {
            return """
                    Operation: ${scenario.apiDescription}, must contain '${idKey}' key in the response for POST requests.
                    Note - You can specify a different identifier key in the OpenAPI spec using x-id-field extension property in the response body schema.
                    """.trimIndent()
        }

        return null
    }
}

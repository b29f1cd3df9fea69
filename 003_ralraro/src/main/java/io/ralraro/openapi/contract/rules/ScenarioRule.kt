/*
 * A scenario check that returns null on success or an error message.
 */
package io.ralraro.openapi.contract.rules

import io.ralraro.core.Scenario

interface ScenarioRule {
    fun validate(scenario: Scenario): String?
}

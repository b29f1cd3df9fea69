/*
 * Binds a scenario and, given a resolver, applies resolvedHop to that scenario's response body
 * pattern, read afresh on every call.
 */
package io.ralraro.openapi.virtualservice

import io.ralraro.core.Resolver
import io.ralraro.core.Scenario
import io.ralraro.core.pattern.Pattern
import io.ralraro.core.pattern.resolvedHop

internal class ResponseBodyHopResolver(
    private val scenario: Scenario
) : (Resolver) -> Pattern {
    override fun invoke(resolver: Resolver): Pattern {
        return resolvedHop(scenario.httpResponsePattern.body, resolver)
    }
}

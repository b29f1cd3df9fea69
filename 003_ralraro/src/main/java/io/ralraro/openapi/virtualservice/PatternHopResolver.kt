/*
 * Function object that binds one pattern and applies resolvedHop to it with the resolver supplied
 * at call time.
 */
package io.ralraro.openapi.virtualservice

import io.ralraro.core.Resolver
import io.ralraro.core.pattern.Pattern
import io.ralraro.core.pattern.resolvedHop

internal class PatternHopResolver(
    private val pattern: Pattern
) : (Resolver) -> Pattern {
    override fun invoke(resolver: Resolver): Pattern {
        return resolvedHop(pattern, resolver)
    }
}

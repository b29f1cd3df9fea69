/*
 * Supplies string values for scalar patterns by passing each request unchanged to a FakerService;
 * a null result is returned as is.
 */
package io.ralraro.openapi.service

import io.ralraro.core.Resolver
import io.ralraro.core.StringProvider
import io.ralraro.core.pattern.ScalarType
import io.ralraro.openapi.faker.FakerService

class StringProviderService(private val fakerService: FakerService) : StringProvider {
    /**
     * The no-argument constructor builds its own FakerService.
     */
    constructor(): this(FakerService())

    override fun getFor(pattern: ScalarType, resolver: Resolver, path: List<String>): String? {
        return fakerService.getFor(pattern, resolver, path)
    }
}

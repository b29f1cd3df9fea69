/*
 * Enumerates product features, with EXAMPLES as the only constant.
 */
package io.ralraro.openapi.license

enum class ProductFeature {
    EXAMPLES,
}

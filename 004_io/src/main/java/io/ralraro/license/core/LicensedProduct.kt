/*
 * Lists the licensed products, each with a display name, the unit its limit counts and its product
 * type.
 */
package io.ralraro.license.core

enum class LicensedProduct(val productName: String, val ratedLimitedUnit: String, val productType: ProductType) {
    OPEN_SOURCE("Ralraro Open Source", "invocations", ProductType.OPEN_SOURCE),
    INSIGHTS("Ralraro Insights", "API operations", ProductType.COMMERCIAL),
    ENTERPRISE("Ralraro Enterprise", "invocations", ProductType.COMMERCIAL);
}

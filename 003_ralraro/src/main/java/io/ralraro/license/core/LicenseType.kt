/*
 * Declares three license tiers: trial, pro and enterprise.
 */
package io.ralraro.license.core

enum class LicenseType {
    TRIAL,
    PRO,
    ENTERPRISE,
}

/*
 * Takes the license text straight from the RALRARO_LICENSE_CONTENT environment variable, read once
 * when the default argument is evaluated at construction, at priority 3500.
 */
package io.ralraro.license.core.providers.sources

import io.ralraro.license.core.providers.LicenseProvider

class EnvironmentLicenseProvider(private val content: String? = System.getenv("RALRARO_LICENSE_CONTENT")) : LicenseProvider(
    3500) {
    override val licenseText: String?
        get() = content

    override val describe: String
        get() {
            val content = licenseText
            // A blank value is described as no license. doLoadLicense skips parsing only for null,
            // so blank text is still parsed.
            return if (content.isNullOrBlank()) {
                "no license found (environment variable RALRARO_LICENSE_CONTENT unset or empty)"
            } else {
                "environment variable RALRARO_LICENSE_CONTENT"
            }
        }

    /**
     * Returns this fixed text even when the variable is unset.
     */
    override val resourcePath: String
        get() = "RALRARO_LICENSE_CONTENT environment variable"
}

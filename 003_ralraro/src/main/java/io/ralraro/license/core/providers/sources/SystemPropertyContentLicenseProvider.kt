/*
 * Takes the license text straight from the ralraro.license.content system property, read once when
 * the default argument is evaluated at construction, at priority 4500.
 */
package io.ralraro.license.core.providers.sources

import io.ralraro.license.core.providers.LicenseProvider

class SystemPropertyContentLicenseProvider(private val content: String? = System.getProperty("ralraro.license.content")) : LicenseProvider(
    4500) {
    override val licenseText: String?
        get() = content

    override val describe: String
        get() {
            val content = licenseText
            // A blank value is described as no license. doLoadLicense skips parsing only for null,
            // so blank text is still parsed.
            return if (content.isNullOrBlank()) {
                "no license found (system property ralraro.license.content unset or empty)"
            } else {
                "system property ralraro.license.content"
            }
        }

    /**
     * Returns this fixed text even when the property is unset.
     */
    override val resourcePath: String
        get() = "ralraro.license.content system property"
}

/*
 * Supplies a trial license read from a fixed classpath file, through the classpath-provider base
 * class.
 */
package io.ralraro.openapi.license

import io.ralraro.license.core.providers.AbstractClasspathLicenseProvider

class OpenApiTrialLicenseProvider : AbstractClasspathLicenseProvider(
    LICENSE_FILE_NAME,
    10
) {
    companion object {
        private const val LICENSE_FILE_NAME = "ralraro-default-trial-license-openapi.txt"
    }
}

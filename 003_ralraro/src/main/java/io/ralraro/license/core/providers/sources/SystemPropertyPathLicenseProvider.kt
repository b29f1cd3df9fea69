/*
 * Reads the license file named by the ralraro.license.path system property, read once at
 * construction and converted through pathToFile, at priority 4001.
 */
package io.ralraro.license.core.providers.sources

import io.ralraro.license.core.providers.AbstractFileBasedLicense

class SystemPropertyPathLicenseProvider(path: String? = System.getProperty("ralraro.license.path")) : AbstractFileBasedLicense(
    pathToFile(path), 4001) {
    override val describe: String
        get() {
            // Shows the file URI only when the file exists. A null file or a missing path gets the
            // no-license text.
            return if (file?.exists() == true)
                "system property ralraro.license.path which points to ${file.toURI()}"
            else
                "no license found (system property ralraro.license.path unset or points to an invalid location)"
        }
}

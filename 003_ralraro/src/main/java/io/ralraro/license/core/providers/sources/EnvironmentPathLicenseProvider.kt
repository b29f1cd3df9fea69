/*
 * Reads the license file named by RALRARO_LICENSE_PATH, converted through pathToFile, at priority
 * 3000. It overrides only the description.
 */
package io.ralraro.license.core.providers.sources

import io.ralraro.license.core.providers.AbstractFileBasedLicense

/**
 * RALRARO_LICENSE_PATH is read once, at construction.
 */
class EnvironmentPathLicenseProvider(path: String? = System.getenv("RALRARO_LICENSE_PATH")) : AbstractFileBasedLicense(
    pathToFile(path), 3000) {
    override val describe: String
        get() {
            val desc = file?.absolutePath
            // Includes the absolute path only when the file exists. Otherwise it returns a hint to
            // set the variable.
            return if (file?.exists() == true)
                "environment variable RALRARO_LICENSE_PATH pointing to $desc"
            else
                "no license found (set RALRARO_LICENSE_PATH to a valid file path)"
        }
}

/*
 * Supplies LicenseProvider with license text read from a given file. When the file is null or
 * missing, the text is null and the description reports that no license was found.
 */
package io.ralraro.license.core.providers

import java.io.File

abstract class AbstractFileBasedLicense(val file: File?, priority: Int): LicenseProvider(priority) {
    override val describe: String?
        get() {
            return if (file != null && file.exists())
                file.toURI().toString()
            else
                "no license found (file path not set or file is not found or is empty)"
        }

    override val licenseText: String?
        get() {
            return if (file != null && file.exists())
                // readText decodes as UTF-8. An existing but empty file yields an empty string,
                // not null.
                file.readText()
            else
                null
        }

    override val resourcePath: String?
        get() = file?.absolutePath
}

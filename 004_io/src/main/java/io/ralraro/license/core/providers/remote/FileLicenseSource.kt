/*
 * Base for license sources backed by an optional file. A null or missing file yields no text, but
 * location still reports the absolute path whenever a file is set.
 */
package io.ralraro.license.core.providers.remote

import java.io.File

abstract class FileLicenseSource(val file: File?): LicenseSource() {
    override fun describe(): String? = if (file != null && file.exists()) {
        file.toURI().toString()
    } else {
        "no license found (file path not set or file is not found or is empty)"
    }

    override fun readText(): String? = if (file != null && file.exists()) file.readText() else null

    override fun location(): String? = file?.absolutePath
}

/*
 * The default licence record location, a JSON file under the user's home folder.
 */
package io.ralraro.license.core.providers.file

import java.io.File

object LicenseFileLocator {
    fun defaultFile(): File = File(System.getProperty("user.home"), ".ralraro/ralraro-license-record.json")
}

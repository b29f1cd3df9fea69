/*
 * Reads the license from getLicenseFile() unless another file is passed, at priority 2000.
 */
package io.ralraro.license.core.providers.sources

import io.ralraro.license.core.providers.AbstractFileBasedLicense
import java.io.File

class DefaultFileLicenseProvider(file: File = getLicenseFile()) :
    AbstractFileBasedLicense(file, 2000)

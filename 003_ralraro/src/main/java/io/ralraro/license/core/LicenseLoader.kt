/*
 * Exposes three load overloads that turn a license file, license text or URL, together with a
 * public key, into a LicenseV1, each by delegating to f.
 */
package io.ralraro.license.core

import io.ralraro.license.core.a.f
import java.io.File
import java.net.URL
import java.security.PublicKey

object LicenseLoader {
    fun load(licenseFile: File, publicKey: PublicKey): LicenseV1 {
        return f.a(licenseFile, publicKey)
    }

    fun load(licenseText: String, publicKey: PublicKey): LicenseV1 {
        return f.a(licenseText, publicKey)
    }

    fun load(licenseFile: URL, publicKey: PublicKey): LicenseV1 {
        return f.b(licenseFile, publicKey)
    }
}

package io.ralraro.license.core.status

import io.ralraro.license.core.Base64Util
import io.ralraro.license.core.LicenseLoadException
import io.ralraro.license.core.LicenseType
import io.ralraro.license.core.LicenseV1
import io.ralraro.license.core.UserType
import java.io.File
import java.net.URL
import java.security.PublicKey
import javax0.license3j.License
import org.joda.time.DateTime
import org.joda.time.Duration
import org.joda.time.format.PeriodFormat

object LicenseParser {
    /**
     * Parse a license.
     * 
     * @param file A file containing the licence.
     * @param publicKey The public key to check its signature.
     */
    fun parseFile(file: File, publicKey: PublicKey): LicenseV1 {
        val fileUrl = file.toURI().toURL()
        return parseUrl(fileUrl, publicKey)
    }

    /**
     * Parse a license.
     *
     * @param url A URL to the licence.
     * @param publicKey The public key to check its signature.
     */
    fun parseUrl(url: URL, publicKey: PublicKey): LicenseV1 {
        return parseLicense(url.readText(), publicKey)
    }

    /**
     * Parse a license from a Base64-encoded string.
     *
     * @param base64string A Base64-encoded licence.
     * @param publicKey The public key to check its signature.
     */
    @Throws(LicenseLoadException::class)
    fun parseLicense(base64string: String, publicKey: PublicKey): LicenseV1 {
        val license = toLicense(base64string)

        // The signature is checked before any field is read, so unsigned or tampered content never
        // reaches the factory.
        if (!license.isOK(publicKey))
            throw LicenseLoadException("Invalid license: $base64string")

        val licensee = license["licensee"].string
        val startDate = DateTime(license["startDate"].string)

        val durationStr = license["duration"].string
        // Values starting with "PT" are ISO-8601 durations, for example PT24H. Anything else goes
        // through PeriodFormat and is converted from startDate, so months and years get their real
        // lengths.
        val duration: Duration = if (durationStr.startsWith("PT")) {
            // ISO-8601 support
            Duration.parse(durationStr)
        } else {
            PeriodFormat.getDefault().parsePeriod(license["duration"].string).toDurationFrom(startDate)
        }
        val licenseType = LicenseType.valueOf(license["licenseType"].string)
        // Missing required fields or invalid enum names throw here, not LicenseLoadException.
        val rateLimit = license["rateLimit"].int

        // Parse optional fields
        val organizationId = license["organisationId"]?.string
        // A malformed URL throws MalformedURLException instead of falling back to V1.
        val insightsURL = license["insightsServerURL"]?.string?.let { URL(it) }

        // V3 specific fields
        val licenseId = license["licenseId"]?.uuid
        // An unknown user type name throws IllegalArgumentException from valueOf.
        val userType = license["userType"]?.string?.let { UserType.valueOf(it) }

        return LicenseFactory.create(
            licensee = licensee,
            startDate = startDate,
            duration = duration,
            licenseType = licenseType,
            rateLimit = rateLimit,
            organizationId = organizationId,
            insightsURL = insightsURL,
            licenseId = licenseId,
            userType = userType
        )
    }

    private fun toLicense(base64string: String): License {
        try {
            // Any decode or parse failure becomes one generic LicenseLoadException, and the
            // original cause is not kept.
            return License.Create.from(decodeBase64(base64string))
        } catch (e: Exception) {
            throw LicenseLoadException("Unable to parse license key. Please ensure it is a valid Acme license key.")
        }
    }

    private fun decodeBase64(base64string: String): ByteArray {
        return Base64Util.decode(base64string, "LICENSE")
    }
}

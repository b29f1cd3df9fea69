/*
 * Defines the contract for license sources: subclasses supply raw text, a location and a
 * description. parseLicense passes the text and public key to the parser. loadLicense then rejects
 * expired results.
 */
package io.ralraro.license.core.providers.remote

import io.ralraro.license.core.LicenseV1
import io.ralraro.license.core.support.DateFormatting
import io.ralraro.license.core.support.LicenseParser
import org.joda.time.DateTime
import org.slf4j.Logger
import org.slf4j.LoggerFactory
import java.security.PublicKey

abstract class LicenseSource {
    val logger: Logger = LoggerFactory.getLogger(this::class.java)

    abstract fun describe(): String?

    abstract fun location(): String?
    abstract fun readText(): String?

    fun loadLicense(publicKey: PublicKey, request: LicenseRequest? = null): LicenseV1? {
        val license = parseLicense(publicKey, request) ?: return null
        // Expiry is judged against the request's reference time when one is given, and otherwise
        // against the current clock. An expired license returns null, so a caller can move on to
        // another source.
        val now = request?.referenceTime()?.toDateTime() ?: DateTime.now()
        if (license.isExpired(now)) {
            val readableDate = DateFormatting.formatter().print(now)
            println("WARNING: License loaded from ${location() ?: "(unknown location)"} is expired as of $readableDate")
            logger.warn("License loaded from ${describe()} is expired as of $readableDate")
            return null
        }
        return license
    }

    open fun parseLicense(publicKey: PublicKey, request: LicenseRequest? = null): LicenseV1? {
        val licenseContent = readText() ?: return null
        return LicenseParser.parse(licenseContent, publicKey)
    }
}

package io.ralraro.license.core.providers

import io.ralraro.license.core.LicenseV1
import io.ralraro.license.core.status.LicenseParser
import io.ralraro.license.core.status.LicenseUtils
import org.joda.time.DateTime
import org.slf4j.Logger
import org.slf4j.LoggerFactory
import java.security.PublicKey

/**
 * A primitive license provider.
 * This simply returns V1 license.
 *
 * Concrete implementations should override [describe], [licenseText] and [resourcePath].  The logic
 * of parsing the license is determined by the publicKey provided.  Concrete implementations
 * may choose to do additional work by overriding [doLoadLicense].
 */
abstract class LicenseProvider (val priority: Int) {
    val logger: Logger = LoggerFactory.getLogger(this::class.java)

    /**
     * Returns a description of this provider instance.
     */
    abstract val describe: String?

    /**
     * Returns the resource path that this provider uses to load the license.
     */
    abstract val resourcePath: String?

    /**
     * Returns the license text when available.
     */
    abstract val licenseText: String?

    /**
     * Returns the loaded v1 license, or null when no license is found or the license is expired.
     * An expired license is reported as a warning on the console and in the log.
     */
    fun license(publicKey: PublicKey, context: LicenseLoaderContext? = null): LicenseV1? {
        // Loading goes through doLoadLicense so that subclasses overriding it still get the expiry
        // check below.
        val v1Result = doLoadLicense(publicKey, context)

        // A clock supplied in the context takes precedence over the wall clock, which lets expiry
        // be judged at a fixed instant.
        val factNow = context?.now?.toDateTime() ?: DateTime.now()

        // The comparison with true treats a null result as not expired, so a missing license
        // produces no warning.
        if (v1Result?.isExpired(factNow) == true) {
            val expirydate = LicenseUtils.dateTimeFormatter().print(factNow)
            val resourcePathText = resourcePath ?: "(unknown location)"
            println("WARNING: License loaded from $resourcePathText is expired as of $expirydate")
            logger.warn("License loaded from ${describe} is expired as of $expirydate")
        }

        // An expired license is warned about above and then turned into null here; a license that
        // is not expired is returned unchanged.
        return v1Result?.let {
            if(it.isNotExpired(factNow)) it else null
        }
    }

    /**
     * When there is no license text this returns null without calling the parser.
     */
    open fun doLoadLicense(publicKey: PublicKey, context: LicenseLoaderContext? = null): LicenseV1? {
        val text = licenseText ?: return null
        val license = LicenseParser.parseLicense(text, publicKey)
        return license
    }
}

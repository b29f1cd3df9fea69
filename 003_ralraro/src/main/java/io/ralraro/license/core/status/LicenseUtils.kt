/*
 * Holds the unlimited-rate sentinel, the date formatter used for licence summaries, and public-key
 * loading.
 */
package io.ralraro.license.core.status

import io.ralraro.license.core.Base64Util
import java.io.ByteArrayInputStream
import java.security.PublicKey
import java.util.Locale
import javax0.license3j.io.IOFormat
import javax0.license3j.io.KeyPairReader
import org.joda.time.format.DateTimeFormat
import org.joda.time.format.DateTimeFormatter

internal object LicenseUtils {
    /**
     * A rateLimit equal to this value means no limit; License2.isUnlimitedLicense compares against
     * it.
     */
    const val UNLIMITED_RATE_LIMIT = -1

    /**
     * Builds a new long date-time formatter with the US locale on every call.
     */
    fun dateTimeFormatter(): DateTimeFormatter = DateTimeFormat.longDateTime().withLocale(Locale.US)

    /**
     * Decodes the text using the PUBLIC KEY label, reads it as a binary key pair, and keeps only
     * the public half.
     */
    fun parsePublicKey(encodedKey: String): PublicKey {
        val key = Base64Util.decode(encodedKey, "PUBLIC KEY")
        return KeyPairReader(ByteArrayInputStream(key))
            .readPublic(IOFormat.BINARY)
            .pair
            .public
    }

}

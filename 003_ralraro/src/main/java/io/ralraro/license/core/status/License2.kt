/*
 * Holds the terms of one licence and enforces them when it is used. validateDates checks the
 * current instant against the window from startDate to endDate. utilize and exceedsLimit call
 * validateDates first and then apply the rate limit. utilize counts uses in an in-memory atomic
 * counter that starts at rateLimit, while exceedsLimit compares a usage total supplied by the
 * caller. A rateLimit equal to LicenseUtils.UNLIMITED_RATE_LIMIT turns off both kinds of counting.
 */
package io.ralraro.license.core.status

import io.ralraro.license.core.LicenseExpiredException
import io.ralraro.license.core.LicenseNotYetValidException
import io.ralraro.license.core.LicenseRateLimitExceededException
import io.ralraro.license.core.LicenseType
import io.ralraro.license.core.LicensedProduct
import java.util.concurrent.atomic.AtomicInteger
import org.joda.time.DateTime
import org.joda.time.Duration
import org.slf4j.Logger
import org.slf4j.LoggerFactory

/**
 * Licence — represents a licence.
 *
 * To check if a licence is valid, call `validateDates()`. This will throw exceptions based on the
 * reason for the licence being invalid. For example, if the licence has expired, an [LicenseExpiredException]
 * will be thrown. Refer each exception for more information.
 *
 * However, `validateDates()` does not check if the licence has exceeded the rate limit.
 */
open class License2(
    val licensee: String,
    val startDate: DateTime,
    val duration: Duration,
    val licenseType: LicenseType,
    val rateLimit: Int
) {
    val logger: Logger = LoggerFactory.getLogger(this::class.java)
    /**
     * Shared mutable state: every call to utilize on a limited licence lowers it by one, whether
     * the call passes or fails, and nothing here resets it.
     */
    private val remainingRateLimit: AtomicInteger = AtomicInteger(rateLimit)

    val remainingLimitValue: Int
        get() = remainingRateLimit.get()
    val endDate: DateTime get() = startDate.plus(duration)

    /**
     * Dates are checked before the counter moves, so an expired licence throws without using up a
     * use. With rateLimit 2, the first two calls see 2 and 1 and pass; the third sees 0, throws,
     * and leaves the counter at -1.
     */
    internal fun utilize(product: LicensedProduct) {
        validateDates()

        if (isUnlimitedLicense)
            return

        val previousRemainingValue = remainingRateLimit.getAndDecrement()
        if (previousRemainingValue <= 0) {
            throw LicenseRateLimitExceededException(rateLimit, licenseType, product)
        }
    }

    /**
     * Compares a total supplied by the caller with rateLimit and leaves the counter alone. An
     * overrun is reported by the exception; otherwise false is returned. With rateLimit 10, a
     * total of 10 passes and 11 throws.
     */
    fun exceedsLimit(cumulativeUsage: Int, product: LicensedProduct): Boolean {
        validateDates()

        if (isUnlimitedLicense)
            return false

        if (cumulativeUsage > rateLimit) {
            throw LicenseRateLimitExceededException(rateLimit, licenseType, product = product)
        }

        return false
    }

    /**
     * Returns a human-readable summary of licence details.
     */
    override fun toString(): String {
        val formattedStartDate = LicenseUtils.dateTimeFormatter().print(startDate)
        val formattedEndDate = LicenseUtils.dateTimeFormatter().print(endDate)
        val prettyRateLimit = if (isUnlimitedLicense) "Unlimited" else rateLimit.toString()
        return buildString {
            appendLine("Licensed to: $licensee")
            appendLine("Start date: $formattedStartDate")
            appendLine("Expiry date: $formattedEndDate")
            appendLine("License type: ${licenseType}")
            appendLine("Rate limit: ${prettyRateLimit}")
        }
    }

    open val isUnlimitedLicense: Boolean
        get() = rateLimit == LicenseUtils.UNLIMITED_RATE_LIMIT

    /**
     * The start is checked before the expiry, and a now equal to startDate passes.
     */
    fun validateDates(now: DateTime = DateTime.now()) {
        if (now.isBefore(startDate))
            throw LicenseNotYetValidException(startDate)

        if (isExpired(now)) {
            throw LicenseExpiredException(endDate)
        }
    }

    /**
     * isAfter is strict, so the exact endDate instant still counts as valid.
     */
    fun isExpired(now: DateTime = DateTime.now()) = now.isAfter(endDate)

    fun isNotExpired(now: DateTime = DateTime.now()) = !isExpired(now)

    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is License2) return false

        if (rateLimit != other.rateLimit) return false
        if (licensee != other.licensee) return false
        if (startDate != other.startDate) return false
        if (duration != other.duration) return false
        if (licenseType != other.licenseType) return false
        // The live counter takes part in equality and hashing, so two licences with the same terms
        // stop being equal once their remaining counts differ.
        if (remainingRateLimit.get() != other.remainingRateLimit.get()) return false

        return true
    }

    override fun hashCode(): Int {
        var result = rateLimit
        result = 31 * result + licensee.hashCode()
        result = 31 * result + startDate.hashCode()
        result = 31 * result + duration.hashCode()
        result = 31 * result + licenseType.hashCode()
        result = 31 * result + remainingRateLimit.get()
        return result
    }
}

/*
 * Exceptions for failed licence checks. Missing or unloadable licences carry the caller's message.
 * Date-range failures print their date with the shared licence formatter. The rate-limit exception
 * names the licence type, product, limit and unit.
 */
package io.ralraro.license.core

import io.ralraro.license.core.status.LicenseUtils
import org.joda.time.DateTime

class LicenseLoadException(message: String) : RuntimeException(message)

class LicenseNotFoundException(message: String) : RuntimeException(message)

class LicenseExpiredException(endDate: DateTime) :
    RuntimeException("The license expired on ${LicenseUtils.dateTimeFormatter().print(endDate)}")

class LicenseNotYetValidException(startDate: DateTime) :
    RuntimeException("The license is not valid before ${LicenseUtils.dateTimeFormatter().print(startDate)}")

class LicenseRateLimitExceededException(rateLimit: Int, licenseType: LicenseType, product: LicensedProduct) :
    RuntimeException("Your $licenseType license allows ${product.productName} $rateLimit ${product.ratedLimitedUnit}, and that limit is used up")

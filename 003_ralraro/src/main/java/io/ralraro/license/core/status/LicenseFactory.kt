/*
 * Picks the richest licence class for which every required optional field is present.
 */
package io.ralraro.license.core.status

import io.ralraro.license.core.LicenseType
import io.ralraro.license.core.LicenseV1
import io.ralraro.license.core.LicenseV2
import io.ralraro.license.core.LicenseV3
import io.ralraro.license.core.UserType
import java.net.URL
import java.util.UUID
import org.joda.time.DateTime
import org.joda.time.Duration

object LicenseFactory {
    fun create(
        licensee: String,
        startDate: DateTime,
        duration: Duration,
        licenseType: LicenseType,
        rateLimit: Int,
        organizationId: String?,
        insightsURL: URL?,
        licenseId: UUID?,
        userType: UserType?
    ): LicenseV1 {
        // LicenseV3 needs all four optional values, and organizationId must not be blank; a blank
        // id fails this check and the next one too.
        if (licenseId != null && !organizationId.isNullOrBlank() && insightsURL != null && userType != null) {
            return LicenseV3(licensee, startDate, duration, licenseType, rateLimit, organizationId, insightsURL, licenseId, userType)
        }

        if (!organizationId.isNullOrBlank() && insightsURL != null) {
            return LicenseV2(licensee, startDate, duration, licenseType, rateLimit, organizationId, insightsURL)
        }

        // Reached when organizationId is null or blank, or insightsURL is null; in that case
        // licenseId and userType are ignored.
        return LicenseV1(licensee, startDate, duration, licenseType, rateLimit)
    }
}

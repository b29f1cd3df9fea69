package io.ralraro.license.core

import io.ralraro.license.core.status.License2
import java.net.URL
import java.util.UUID
import org.joda.time.DateTime
import org.joda.time.Duration

typealias LicenseV1 = License2

/**
 * A licence tied to an organisation and the Insights server it reports to.
 */
open class LicenseV2(
    licensee: String, startDate: DateTime, duration: Duration, licenseType: LicenseType, rateLimit: Int,
    val organisationId: String,
    val insightsServerURL: URL
) : License2(licensee, startDate, duration, licenseType, rateLimit)

/**
 * A server-issued licence that also carries its own id and the kind of holder.
 */
class LicenseV3(
    licensee: String, startDate: DateTime, duration: Duration, licenseType: LicenseType, rateLimit: Int,
    organisationId: String, insightsServerURL: URL,
    val licenseId: UUID,
    val userType: UserType
) : LicenseV2(licensee, startDate, duration, licenseType, rateLimit, organisationId, insightsServerURL)

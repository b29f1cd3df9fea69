package io.ralraro.license.core.providers

import java.net.URL
import org.joda.time.DateTime

/**
 * What a provider may use while loading: the licence server, the instant expiry is judged at, and
 * how long a server fetch polls.
 */
data class LicenseLoaderContext(
    val licenseServerURL: URL?,
    val now: DateTime = DateTime.now(),
    val maxAttempts: Int = 60,
    val intervalMilliSeconds: Long = 2000,
)

/*
 * Resolves a license by asking the service-loaded providers in descending priority and caches each
 * result for five minutes per public key and server URL. It also records feature usage for
 * licenses that are LicenseV3. The utilize and license overloads fill in defaults and turn String
 * URLs into URL, then reach the URL-based versions. The main utilize gets its license through
 * license(), which reads the cache in licenseWithLocation and calls findLicenseWithProvider only
 * on a miss or an expired entry. Creating the object fails with LicenseException when no provider
 * is registered.
 */
package io.ralraro.license.core

import io.ralraro.license.core.providers.LicenseLoaderContext
import io.ralraro.license.core.providers.LicenseProvider
import io.ralraro.license.core.status.DefaultPublicKeys
import io.ralraro.license.core.status.InsightsEndpoint
import io.ralraro.license.core.status.UsageTracker
import java.net.URL
import java.security.PublicKey
import java.util.ServiceLoader
import org.joda.time.DateTime
import org.joda.time.Duration
import org.slf4j.Logger
import org.slf4j.LoggerFactory

object LicenseResolver {
    val logger: Logger = LoggerFactory.getLogger(this::class.java)

    // Load the available providers at initialization, highest priority first
    final val providersInPriority = ServiceLoader.load(LicenseProvider::class.java)
        .sortedByDescending { it.priority }

    /**
     * Kotlin runs initialisers in textual order, so this block sees providersInPriority already
     * filled; moving it above that declaration would make the check read an uninitialised field.
     */
    init {
        if (providersInPriority.isEmpty()) {
            throw LicenseException(
                "No license providers found. Please ensure that at least one implementation of LicenseProvider is available."
            )
        }

        for (provider in providersInPriority) {
            logger.info("Found license provider ${provider.javaClass} (priority ${provider.priority}): ${provider.describe}")
        }
    }

    /**
     * An entry is reused while its timestamp plus this duration is strictly after now; loaded at
     * t, a call at t+4m59s reuses it, while a call at exactly t+5m reloads.
     */
    internal val cacheDuration = Duration.standardMinutes(5)

    fun utilize(
        product: LicensedProduct,
        feature: Enum<*>,
        labels: Set<String> = emptySet()
    ) {
        utilize(
            DefaultPublicKeys.publicKey(),
            InsightsEndpoint.insightsUrl,
            product,
            feature,
            labels
        )
    }

    /**
     * URL(licenseServerUrl) throws MalformedURLException for a bad string before any provider or
     * cache is touched.
     */
    fun utilize(
        publicKey: PublicKey = DefaultPublicKeys.publicKey(),
        licenseServerUrl: String = InsightsEndpoint.insightsUrl.toString(),
        product: LicensedProduct,
        feature: Enum<*>,
        labels: Set<String> = emptySet()
    ) {
        utilize(publicKey, URL(licenseServerUrl), product, feature, labels)
    }

    fun utilize(
        publicKey: PublicKey = DefaultPublicKeys.publicKey(),
        licenseServerUrl: URL = InsightsEndpoint.insightsUrl,
        product: LicensedProduct,
        feature: Enum<*>,
        labels: Set<String> = emptySet()
    ) {
        // This throws LicenseNotFoundException when no provider supplies a license, so neither
        // utilize nor usage recording runs.
        val v = license(publicKey, licenseServerUrl)

        // This runs before recording, so if it throws, no usage is recorded for the call.
        v.utilize(product)

        if (v is LicenseV3)
            usageRecorder.record(v, feature, labels)
    }

    /**
     * ConcurrentHashMap.compute runs its function atomically per key, so concurrent callers with
     * the same key wait for one load instead of each loading a license.
     */
    private val licenseCache: MutableMap<CacheKey, CacheValue> = java.util.concurrent.ConcurrentHashMap()
    private val usageRecorder: UsageTracker = UsageTracker();

    /**
     * Each public key and URL pair gets its own entry; the same key with a different URL is loaded
     * and expires independently.
     */
    internal data class CacheKey(
        val publicKey: PublicKey,
        val licenseServerUrl: URL?
    )

    internal data class CacheValue(
        val license: LicenseWithProvider,
        val timestamp: org.joda.time.DateTime
    )

    /**
     * Keeps the supplying provider next to the license, so callers of licenseWithLocation can tell
     * which source answered.
     */
    data class LicenseWithProvider(val license: LicenseV1, val provider: LicenseProvider)

    fun license(): LicenseV1 = license(
        DefaultPublicKeys.publicKey(),
        InsightsEndpoint.insightsUrl
    )

    fun license(
        publicKey: PublicKey = DefaultPublicKeys.publicKey(), licenseServerUrl: String = InsightsEndpoint.insightsUrl.toString()
    ): LicenseV1 {
        return license(publicKey, URL(licenseServerUrl))
    }

    fun license(
        publicKey: PublicKey = DefaultPublicKeys.publicKey(),
        licenseServerUrl: URL = InsightsEndpoint.insightsUrl
    ): LicenseV1 = licenseWithLocation(publicKey, licenseServerUrl).license

    fun licenseWithLocation(
        publicKey: PublicKey = DefaultPublicKeys.publicKey(),
        licenseServerUrl: URL = InsightsEndpoint.insightsUrl
    ): LicenseWithProvider {
        // Taken once and used both for the freshness check and as the new entry's timestamp, so
        // the five minutes count from the start of the lookup.
        val time = DateTime.now()

        val cacheKey = CacheKey(publicKey, licenseServerUrl)
        // If findLicenseWithProvider throws here, compute rethrows and leaves the mapping
        // unchanged, so failures are not cached and the next call tries again.
        val licenseWithLoaderClass = licenseCache.compute(cacheKey) { _, oldValue: CacheValue? ->
            if (oldValue != null && oldValue.timestamp.plus(cacheDuration).isAfter(time))
                oldValue
            else {
                val licenseWithProvider = findLicenseWithProvider(licenseServerUrl, publicKey)
                CacheValue(licenseWithProvider, time)
            }
        }

        logger.trace("Returning cached license for key: {}", cacheKey)
        // The compute function always returns a non-null CacheValue, so this non-null assertion
        // holds.
        return licenseWithLoaderClass!!.license
    }

    internal fun findLicenseWithProvider(url: URL, publicKey: PublicKey): LicenseWithProvider {
        val time = DateTime.now()
        // All providers checked in this call share one context with the same URL and time.
        val context = LicenseLoaderContext(url, time)

        // find stops at the first non-null answer; with priorities 10 and 5, the provider with
        // priority 5 is asked only when the one with priority 10 returns null.
        val provider = providersInPriority.find { it.license(publicKey, context) != null }

        provider?.let { p ->
            logger.info("Using license provider: ${p.javaClass} - ${p.describe}")
        } ?: run {
            logger.warn("No license provider found. Using Ralraro without a license is not recommended. Please visit the https://vendor.example/pricing/ page to see the available plans and upgrade..")
        }
        // The chosen provider is asked again here; if this second call returns null, the method
        // throws even though a provider was found.
        val license = provider?.license(publicKey, context)
        val licenseLocation = provider?.resourcePath

        return if (license != null && provider != null) {
            LicenseWithProvider(license, provider)
        } else {
            // The warning above has already been logged when this throws.
            throw LicenseNotFoundException("Ralraro could not find a valid license. Please visit the https://vendor.example/pricing/ page to see the available plans and upgrade.")
        }
    }
}

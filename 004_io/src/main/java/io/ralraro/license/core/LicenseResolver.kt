/*
 * Resolves one license per public key, license server URL and product type, keeps it for five
 * minutes, and uses it to gate and record feature use. A call to utilize gets the license through
 * licenseWithLocation, rejects products the license is not compatible with, consumes the license,
 * then passes the usage and the merged labels to the tracker. When the cache has to load, a
 * composite source fetches the license, the registered listeners are attached to it, and the
 * remaining limit is copied from the previously cached license. The executor and extra labels are
 * read from environment variables and system properties when the object is first initialised.
 */
package io.ralraro.license.core

import io.ralraro.license.core.support.PublicKeySource
import io.ralraro.license.core.support.TtlCache
import io.ralraro.license.core.support.UtilizationTracker
import io.ralraro.license.core.providers.LicensedProductProvider
import io.ralraro.license.core.providers.remote.CompositeLicenseSource
import io.ralraro.license.core.providers.remote.LicenseRequest
import io.ralraro.license.core.providers.remote.LicenseSource
import io.ralraro.license.core.util.LicenseConfig
import io.ralraro.license.core.util.splitToTrimmedNonBlankArray
import java.net.URL
import java.security.PublicKey
import java.util.ServiceLoader
import java.util.UUID
import java.util.concurrent.CopyOnWriteArrayList
import org.joda.time.DateTime
import org.joda.time.Duration
import org.slf4j.Logger
import org.slf4j.LoggerFactory

object LicenseResolver {
    /**
     * The environment variable is checked first, then the system property, then "unknown";
     * setCurrentExecutorIfNotSet replaces only the "unknown" value.
     */
    internal var currentExecutor: String = System.getenv("RALRARO_EXECUTOR") ?: System.getProperty("ralraro.executor") ?: "unknown"
    /**
     * The provider with the highest priority wins; if none is registered, maxBy throws
     * NoSuchElementException while the object initialises.
     */
    internal val currentProductProvider: LicensedProductProvider = ServiceLoader.load(LicensedProductProvider::class.java).maxBy { it.priority }
    internal val currentProduct: LicensedProduct = currentProductProvider.product
    /**
     * Values from the property and the variable are each split into trimmed non-blank parts, and
     * the set drops duplicates; it stays mutable so appendLabels can add to it.
     */
    internal val globalLabels = setOfNotNull(*splitToTrimmedNonBlankArray(System.getProperty("ralraro.telemetry.extra.labels")), *splitToTrimmedNonBlankArray(System.getenv("RALRARO_TELEMETRY_EXTRA_LABELS"))).toMutableSet()
    val logger: Logger = LoggerFactory.getLogger(LicenseResolver::class.java)
    private data class CacheKey(
        val publicKey: PublicKey,
        val licenseServerUrl: URL?,
        val productType: ProductType,
    )

    /**
     * Entries live 300000 ms, so a lookup after that goes through loadOrFetchLicense again.
     */
    private val licenseCache = TtlCache<CacheKey, LicenseWithProvider>(
        Duration.standardMinutes(5).millis
    )

    private val utilizationTracker: UtilizationTracker by lazy { UtilizationTracker() }

    /**
     * This same list object is handed to each newly loaded license.
     */
    internal val utilizationListeners = CopyOnWriteArrayList<LicenseUtilizationListener>()

    fun setCurrentExecutorIfNotSet(executor: Executor) {
        if (currentExecutor == "unknown") {
            currentExecutor = executor.id
        }
    }

    fun appendLabels(vararg toAppend: String?) {
        globalLabels.addAll(toAppend.filterNotNull())
    }

    fun registerUtilizationListener(listener: LicenseUtilizationListener) {
        synchronized(utilizationListeners) {
            utilizationListeners.add(listener)
        }
    }

    fun deregisterUtilizationListener(listener: LicenseUtilizationListener) {
        synchronized(utilizationListeners) {
            utilizationListeners.remove(listener)
        }
    }

    fun utilize(
        product: LicensedProduct,
        feature: RalraroFeature,
        protocol: List<RalraroProtocol> = listOf(),
        labels: Set<String> = setOf(),
        context: UUID? = null
    ) {
        val license = license()
        // The check runs before license.utilize, so an incompatible product consumes nothing.
        if (!license.compatibleWith(product.productType)) {
            throw LicenseException("This is a commercial feature and your license does not cover commercial. Please visit the https://vendor.example/pricing/ page to see the available plans and upgrade.")
        }
        license.utilize(product)
        // Per-call labels are unioned with the global ones, so a label given both ways is recorded
        // once.
        trackFeatureUsage(license, feature, labels + globalLabels, product, protocol, context)
    }

    @JvmOverloads
    fun license(licenseServerUrl: URL = LicenseConfig.getInstance().insightsServerUrl): LicenseV1 {
        return licenseWithLocation(licenseServerUrl).license
    }

    fun licenseWithLocation(licenseServerUrl: URL = LicenseConfig.getInstance().insightsServerUrl): LicenseWithProvider {
        val publicKey = PublicKeySource.publicKey()
        val key = CacheKey(publicKey, licenseServerUrl, currentProduct.productType)
        // This is read before getOrLoad so the loader can reach whatever license get returned for
        // this key.
        val existingLicense = licenseCache.get(key)?.license
        return licenseCache.getOrLoad(key) {
            // Listeners are cleared from the previous license before the replacement receives
            // them.
            existingLicense?.clearUtilizationListeners()
            loadOrFetchLicense(licenseServerUrl, publicKey, currentProduct.productType).also {
                it.license.addUtilizationListeners(utilizationListeners)
                // Carry the remaining limit over from the previously cached license
                if (existingLicense != null) {
                    // For example, if the old license had 40 left, the new one starts at 40
                    // instead of the freshly loaded value.
                    it.license.remainingLimit.set(existingLicense.remainingLimit.get())
                }
            }
        }
    }


    data class LicenseWithProvider(
        val license: LicenseV1,
        val provider: LicenseSource
    )

    internal fun trackFeatureUsage(
        license: LicenseV1,
        feature: RalraroFeature,
        labels: Set<String>,
        product: LicensedProduct,
        protocol: List<RalraroProtocol>,
        context: UUID?
    ) {
        /**
         * Only LicenseV3 usage is tracked; other license versions skip tracking.
         */
        when (license) {
            is LicenseV3 -> {
                utilizationTracker.track(license, feature, labels, product, protocol, context)
            }

            else -> {}
        }
    }

    internal fun loadOrFetchLicense(
        licenseServerUrl: URL,
        publicKey: PublicKey,
        productType: ProductType
    ): LicenseWithProvider {
        val localSource = CompositeLicenseSource(
            publicKey = publicKey,
            request = LicenseRequest(licenseServerUrl, DateTime.now()),
            productType = productType
        )
        val license = localSource.loadLicense(
            publicKey,
            LicenseRequest(licenseServerUrl, DateTime.now()),
        )?.let { LicenseWithProvider(it, localSource) }
        // A null result from loadLicense ends in a warning and LicenseNotFoundException, so
        // callers never receive a null license.
        if (license != null) {
            logger.info("Using license provider: ${license.provider::class.java} - ${license.provider.describe()}")
            return license
        } else {
            logger.warn("No license provider found. Using Ralraro without a license is not recommended. Please visit the https://vendor.example/pricing/ page to see the available plans and upgrade..")
            throw LicenseNotFoundException("Ralraro could not find a valid license. Please visit the https://vendor.example/pricing/ page to see the available plans and upgrade.")
        }
    }
}

/*
 * Chains several license sources and acts as one, exposing the text, location and description of
 * the first source whose license loads and applies to the given product type. Selection runs
 * lazily on first use of any accessor and is then fixed for this instance. A notice naming the
 * chosen license type and origin is printed the first time any instance selects.
 */
package io.ralraro.license.core.providers.remote

import io.ralraro.license.core.LicenseResolver
import io.ralraro.license.core.LicenseType
import io.ralraro.license.core.ProductType
import java.security.PublicKey

class CompositeLicenseSource(
    val publicKey: PublicKey,
    val options: LicenseRequest,
    val sources: List<LicenseSource> = defaultSources(),
    val productType: ProductType
): LicenseSource() {
    private val selectedLicense: LicenseResolver.LicenseWithProvider by lazy {
        sources.asSequence().mapNotNull {
            val license = it.loadLicense(publicKey, options)
            if (license != null) LicenseResolver.LicenseWithProvider(license, it) else null
        }.first { it.license.shouldLoadFor(productType) }.also {
            // This is a companion-level flag shared by every instance, so composites that select
            // later skip the notice.
            if (!noticePrinted) {
                noticePrinted = true
                val licenseType = it.license.licenseType
                val licenseTypeText = when(licenseType) {
                    LicenseType.ENTERPRISE -> "Enterprise"
                    LicenseType.TRIAL -> "Trial"
                    LicenseType.OSS -> "Open Source"
                }
                val licenseOrigin = it.provider.location()
                println("Using Acme $licenseTypeText license initialized from $licenseOrigin")
            }
        }
    }
    private val description: String by lazy {
        // The fallback text applies only when the chosen provider's describe returns null.
        selectedLicense.provider.describe()
            ?: "no license found (all license sources empty)"
    }

    private val location: String? by lazy { selectedLicense.provider.location() }
    private val content: String? by lazy { selectedLicense.provider.readText() }

    override fun describe(): String = description

    override fun location(): String? = location

    override fun readText(): String? = content

    companion object {
        @Volatile
        private var noticePrinted = false

        // Sources are tried in this order; the first license that loads and applies to the product is used.
        private fun defaultSources(): List<LicenseSource> = listOf(
            ConfiguredLicenseSource(),
            ServerLicenseSource(),
            EnvironmentLicenseSource(),
            SystemPropertyLicenseSource(),
            WorkingDirLicenseSource(),
            UserHomeLicenseSource(),
            BundledLicenseSource(),
            CachedServerLicenseSource(),
            TrialLicenseSource(),
            OpenSourceLicenseSource()
        )
    }
}

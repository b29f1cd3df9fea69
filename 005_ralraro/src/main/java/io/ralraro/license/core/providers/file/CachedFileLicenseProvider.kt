/*
 * Serves a LicenseV3 from a locally cached record file and keeps that record in step with a
 * license server. With no record, obtainLicense fetches a license and saves it. An expired license
 * is refreshed synchronously, a record validated within maxAge is returned as is, and an older one
 * is returned while a daemon thread rechecks its status. A refresh rewrites the record with a new
 * validation time, deletes it on revocation, or leaves it untouched when the status is unknown.
 * The record file is the only shared state, and it is reread on every access.
 */
package io.ralraro.license.core.providers.file

import io.ralraro.license.core.LicenseLoadException
import io.ralraro.license.core.status.LicenseParser
import io.ralraro.license.core.LicenseV1
import io.ralraro.license.core.LicenseV3
import io.ralraro.license.core.providers.LicenseLoaderContext
import io.ralraro.license.core.providers.LicenseProvider
import io.ralraro.license.core.usage.issuance.LicenseIssuer
import io.ralraro.license.core.status.LicenseRecord
import io.ralraro.license.core.status.LicenseFileStore
import io.ralraro.license.core.status.LicenseStatus
import io.ralraro.license.core.status.checkStatus
import io.ralraro.license.core.status.LicenseStatusType
import org.joda.time.DateTime
import org.joda.time.Duration
import org.slf4j.LoggerFactory
import java.io.File
import java.net.URL
import java.security.PublicKey
import java.util.concurrent.Executors

class CachedFileLicenseProvider(
    private val file: File = LicenseFileLocator.defaultFile(),
    val maxAge: Duration = Duration.standardHours(24)
) : LicenseProvider(priority = 4000) {
    private val recordFile = LicenseFileStore(file)

    /**
     * Reads the file on each access. A file that exists but fails to parse is reported as having
     * no record, because read returns null in both cases.
     */
    override val describe: String?
        get() {
            val record = loadRecord()
            return when {
                record != null -> "File exists with license status ${record.status}: " + file.toURI()
                file.exists() -> "File exists but no license record found: " + file.toURI()
                else -> "File does not exist: " + file.toURI()
            }
        }

    private fun loadRecord(): LicenseRecord? {
        return recordFile.load()
    }

    override val licenseText: String?
        get() {
            val record = loadRecord()
            return record?.license
        }

    override val resourcePath: String? get() = file.absolutePath

    /**
     * Synchronized on the provider instance, so concurrent callers do not fetch or save at the
     * same time; the background refresh it may start runs outside this lock.
     */
    @Synchronized
    fun obtainLicense(publicKey: PublicKey, licenseContext: LicenseLoaderContext?): LicenseV3? {
        // Only the value true, in any letter case, disables the check; an absent or different
        // value leaves it enabled.
        val disabled = System.getProperty("ralraro.license.v3.disabled")?.toBoolean() ?: false
        if (disabled) {
            logger.info("Ralraro V3 license checking is disabled via system property 'ralraro.license.v3.disabled'.")
            return null
        }
        // Without a context or server URL there is nothing to fetch or refresh against, so even a
        // cached record is ignored and null is returned.
        val serverUrl = licenseContext?.licenseServerURL ?: return null
        val context = licenseContext
        val now = context.now
        val record = loadRecord()
        if (record == null) {
            logger.info("No license file found, requesting new license from server: {}", serverUrl)
            return fetchFromServer(publicKey, serverUrl, context)
        }
        val licenseFromFile = LicenseParser.parseLicense(record.license, publicKey)
        // Expiry is checked before freshness, so an expired license is never served from cache,
        // even if it was validated moments ago.
        if (licenseFromFile.isExpired(now.toDateTime())) {
            logger.info("License is expired, forcing synchronous refresh")
            return refreshLicense(record, publicKey, now)
        }
        if (isFresh(now)) {
            logger.info("License is fresh (validated {} ago), returning cached license.", validatedAgo(now).toPeriod())
            return LicenseParser.parseLicense(record.license, publicKey) as? LicenseV3
        }
        logger.info("License needs refresh (validated {} ago), returning license while refreshing in background.", validatedAgo(now).toPeriod())
        // The refresh runs after this call has returned the current license, so its result only
        // shows on a later call.
        refreshInBackground(record, publicKey, now)
        return LicenseParser.parseLicense(record.license, publicKey) as? LicenseV3
    }

    /**
     * The bound is inclusive. With maxAge of 24 hours, a record validated at 10:00 and checked at
     * 10:00 the next day is exactly 24 hours old and still fresh; one millisecond later it is
     * stale.
     */
    private fun isFresh(now: DateTime): Boolean {
        val durationSinceLastValidation = validatedAgo(now)
        return durationSinceLastValidation <= maxAge
    }

    private fun validatedAgo(now: DateTime) = Duration(lastValidatedAt().toDateTime(), now.toDateTime())

    /**
     * Rereads the file and asserts that a record exists; this is reached only after obtainLicense
     * has found one.
     */
    private fun lastValidatedAt(): DateTime = loadRecord()!!.lastValidated

    private fun fetchFromServer(publicKey: PublicKey, serverUrl: URL, context: LicenseLoaderContext): LicenseV3? {
        val serverClient = LicenseIssuer(serverUrl)
        val newLicenseText = serverClient.obtainLicense(maxAttempts = context.maxAttempts, intervalMillis = context.intervalMilliSeconds)
        if (newLicenseText != null) {
            logger.info("Successfully obtained new license from server, saving to DB")
            return saveAndLoad(newLicenseText, publicKey, LicenseStatus.Ok(), context.now)
        } else {
            logger.error("Failed to obtain license from server. Falling back to default classpath license.")
            return null
        }
    }

    /**
     * Loads before saving, so text that is not a LicenseV3 throws LicenseLoadException and never
     * reaches the file.
     */
    private fun saveAndLoad(licenseText: String, publicKey: PublicKey, status: LicenseStatusType, now: DateTime): LicenseV3 {
        val newLicense: LicenseV3 = LicenseParser.parseLicense(licenseText, publicKey).let {
            if (it !is LicenseV3) throw LicenseLoadException("Expected a LicenseV3 but got ${it::class.java.name}")
            it
        }
        recordFile.save(licenseText, status, now)
        return newLicense
    }

    /**
     * Returns the license to use after a status check. It returns null for revoked, unknown or any
     * other status, and only revocation changes the file in that case.
     */
    private fun refreshLicense(record: LicenseRecord, publicKey: PublicKey, now: DateTime): LicenseV3? {
        when (val status = checkStatus(record.license, publicKey)) {
            is LicenseStatus.Ok, is LicenseStatus.OkWithWarning -> {
                logger.info("License status OK. Updating DB with current license text.")
                val licenseText = record.license
                // Saving the same text again moves validatedAt to now, which restarts the maxAge
                // window.
                return saveAndLoad(licenseText, publicKey, status, now)
            }
            is LicenseStatus.Revoked -> {
                logger.warn("License revoked by server. Deleting license file.")
                recordFile.delete()
                return null
            }
            is LicenseStatus.Refreshed -> {
                val updated = LicenseParser.parseLicense(status.license, publicKey)
                // Both branches save the refreshed text. An expired refresh is only logged as an
                // error, and on the next call the expiry check sends it back through a synchronous
                // refresh.
                if (updated.isExpired(now.toDateTime())) {
                    logger.error("Refreshed license is still expired, saving the license and moving on.")
                    return saveAndLoad(status.license, publicKey, status, now)
                } else {
                    logger.info("Synchronous license check returned valid refreshed license. Updating DB with new license and returning it.")
                    return saveAndLoad(status.license, publicKey, status, now)
                }
            }
            is LicenseStatus.Unknown -> {
                // Nothing is written here, so the old validatedAt stays and the next call again
                // finds the license stale or expired and retries.
                logger.warn("License status unknown from server. Will retry until grace period expires.")
            }
            else -> {}
        }
        return null
    }

    private fun refreshInBackground(record: LicenseRecord, publicKey: PublicKey, now: DateTime) {
        logger.info("Checking license status with server in background thread.")
        // A new single-thread executor is created for each refresh. Its daemon thread does not
        // keep the JVM alive, and the shutdown in finally lets the thread end once the task
        // finishes.
        val executor = Executors.newSingleThreadScheduledExecutor { Thread(it).apply { isDaemon = true } }
        executor.submit {
            try {
                refreshLicense(record, publicKey, now)
            } catch (e: Exception) {
                logger.error("Error during async license refresh: ", e)
            } finally {
                executor.shutdown()
            }
        }
    }

    /**
     * Every failure becomes LicenseStatus.Unknown, including a non-V3 license or an exception from
     * loading or the server check, so refreshLicense only ever receives a status value.
     */
    private fun checkStatus(licenseText: String, publicKey: PublicKey): LicenseStatus {
        return try {
            val license = LicenseParser.parseLicense(licenseText, publicKey)
            if (license is LicenseV3) {
                logger.info("Validating license with server using LicenseV3.")
                license.checkStatus()
            } else {
                logger.error("Loaded license is not a LicenseV3 instance.")
                LicenseStatus.Unknown("License is not a LicenseV3 instance.")
            }
        } catch (e: Exception) {
            logger.error("Error parsing license or checking status: {}", e.message)
            LicenseStatus.Unknown("Error parsing license or checking status: ${e.message}")
        }
    }

    override fun doLoadLicense(publicKey: PublicKey, licenseContext: LicenseLoaderContext?): LicenseV1? {
        return obtainLicense(publicKey, licenseContext)
    }
}

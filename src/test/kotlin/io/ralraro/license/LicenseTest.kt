/*
 * Tests licence handling with a key pair generated for the run. Every provider finds a licence
 * signed with that key and refuses it under the shipped public key. Tampered or unreadable text is
 * refused, start and end dates are checked, and the trial rate limit counts invocations. The
 * show-license command is run in a child JVM, and the get-license flow and status checks run
 * against a locally started licence server that answers 403. Licences are built with license3j,
 * signed with SHA-512 and wrapped as armored PEM text. Tests that change system properties, the
 * context class loader or System.out restore them in finally blocks.
 */
package io.ralraro.license

import io.ralraro.license.core.LicenseExpiredException
import io.ralraro.license.core.LicenseLoadException
import io.ralraro.license.core.LicenseNotYetValidException
import io.ralraro.license.core.LicenseRateLimitExceededException
import io.ralraro.license.core.LicenseV3
import io.ralraro.license.core.LicensedProduct
import io.ralraro.license.core.pem.Pem
import io.ralraro.license.core.providers.LicenseLoaderContext
import io.ralraro.license.core.providers.LicenseProvider
import io.ralraro.license.core.providers.file.CachedFileLicenseProvider
import io.ralraro.license.core.providers.file.RecursiveFileLicenseProvider
import io.ralraro.license.core.providers.sources.DefaultFileLicenseProvider
import io.ralraro.license.core.providers.sources.SystemPropertyContentLicenseProvider
import io.ralraro.license.core.providers.sources.SystemPropertyPathLicenseProvider
import io.ralraro.license.core.status.DefaultPublicKeys
import io.ralraro.license.core.status.LicenseFileStore
import io.ralraro.license.core.status.LicenseParser
import io.ralraro.license.core.status.LicenseStatus
import io.ralraro.license.core.status.LicenseUtils
import io.ralraro.license.core.status.checkStatus
import io.ralraro.openapi.license.OpenApiTrialLicenseProvider
import java.io.ByteArrayOutputStream
import java.io.File
import java.io.PrintStream
import java.net.ServerSocket
import java.net.Socket
import java.net.URL
import java.net.URLClassLoader
import java.util.UUID
import javax0.license3j.Feature.Create.intFeature
import javax0.license3j.Feature.Create.stringFeature
import javax0.license3j.Feature.Create.uuidFeature
import javax0.license3j.License
import javax0.license3j.crypto.LicenseKeyPair
import org.joda.time.DateTime
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertNull
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.assertThrows
import org.junit.jupiter.api.io.TempDir

// A key pair made here, for the test only: the product's own key is not shipped.
private val keys = LicenseKeyPair.Create.from("RSA", 2048).pair

class LicenseTest {
    @TempDir
    lateinit var dir: File

    /**
     * Builds a licence valid for one day (PT86400S) from start. Passing a server adds
     * organisation, insights URL, user type and a random licenseId. Setting tamper rewrites
     * licensee after signing.
     */
    private fun licence(start: DateTime = DateTime.now(), rateLimit: Int = 2, server: URL? = null, tamper: Boolean = false): String {
        val l = License()
        val fields = listOf("licensee" to "Test Org", "startDate" to "$start", "duration" to "PT86400S", "licenseType" to "TRIAL") +
            (if (server == null) emptyList() else listOf("organisationId" to "org-1", "insightsServerURL" to "$server", "userType" to "INDIVIDUAL"))
        fields.forEach { (name, value) -> l.add(stringFeature(name, value)) }
        l.add(intFeature("rateLimit", rateLimit))
        if (server != null) l.add(uuidFeature("licenseId", UUID.randomUUID()))
        // Signing comes after every feature, so all of them are covered; only the tamper edit
        // follows it.
        l.sign(keys.private, "SHA-512")
        if (tamper) l.add(stringFeature("licensee", "Someone Else"))
        return Pem.encodeArmored(l.serialized(), "LICENSE")
    }

    /**
     * Captures everything printed to System.out while block runs and restores the original stream
     * even if block throws; autoflush pushes each print into the buffer.
     */
    private fun printed(block: () -> Unit): String {
        val out = ByteArrayOutputStream()
        val original = System.out.also { System.setOut(PrintStream(out, true)) }
        try { block() } finally { System.setOut(original) }
        return out.toString()
    }

    @Test
    fun `a licence in each place the providers read is found, its signature checked, and refused with the shipped key`() {
        val text = licence()
        val file = File(dir, "licence.txt").apply { writeText(text) }
        // The same text is also placed under repos for the recursive search, and in a directory
        // that is added to the class path for the OpenAPI trial provider.
        File(dir, "repos/a/ralraro-license.txt").apply { parentFile.mkdirs(); writeText(text) }
        File(dir, "cp/ralraro-default-trial-license-openapi.txt").apply { parentFile.mkdirs(); writeText(text) }
        System.setProperty("ralraro.license.path", file.path)
        System.setProperty("ralraro.license.content", text)
        val loader = Thread.currentThread().contextClassLoader
        // A child class loader over the cp directory makes the trial-licence resource visible; the
        // original loader is restored in finally.
        Thread.currentThread().contextClassLoader = URLClassLoader(arrayOf(File(dir, "cp").toURI().toURL()), loader)
        try {
            val providers: List<LicenseProvider> = listOf(
                SystemPropertyPathLicenseProvider(), SystemPropertyContentLicenseProvider(), DefaultFileLicenseProvider(file),
                RecursiveFileLicenseProvider(File(dir, "repos").path), OpenApiTrialLicenseProvider()
            )
            for (provider in providers) {
                // Under the test key each provider must yield the licence, and the provider's
                // describe text labels any failure; under the shipped key the signature check
                // fails and loading throws.
                assertEquals("Test Org", provider.license(keys.public)!!.licensee, provider.describe)
                val refused = assertThrows<LicenseLoadException> { provider.license(DefaultPublicKeys.publicKey()) }
                assertTrue(refused.message!!.startsWith("Invalid license: "), refused.message)
            }
        } finally {
            Thread.currentThread().contextClassLoader = loader
            System.clearProperty("ralraro.license.path")
            System.clearProperty("ralraro.license.content")
        }
    }

    @Test
    fun `show-license as the program runs it refuses a licence it cannot verify and says so when there is none`() {
        fun showLicense(vararg properties: String): Pair<Int, String> {
            // Surefire's test class path is used when set, else the JVM's own, so the child JVM
            // can load the application class.
            val cp = System.getProperty("surefire.test.class.path") ?: System.getProperty("java.class.path")
            // The child's user.home and working directory are both the temporary directory.
            val command = listOf(File(System.getProperty("java.home"), "bin/java").path, "-cp", cp, "-Duser.home=$dir", *properties,
                "io.ralraro.openapi.application.RalraroOpenAPIApplication", "show-license")
            val process = ProcessBuilder(command).directory(dir).redirectErrorStream(true).start()
            val output = process.inputStream.bufferedReader().readText()
            return process.waitFor() to output
        }
        // A licence signed with the test key fails verification in the child, which exits with
        // status 1.
        val (refusedCode, refused) = showLicense("-Dralraro.license.content=${licence()}")
        assertEquals(1, refusedCode, refused)
        assertTrue(refused.contains("LicenseLoadException: Invalid license: "), refused)
        // With no property set and an empty home, the child finds no licence at all.
        val (noneCode, none) = showLicense()
        assertEquals(1, noneCode, none)
        assertTrue(none.contains("Ralraro could not find a valid license."), none)
    }

    @Test
    fun `a tampered or unreadable licence is refused`() {
        val tampered = assertThrows<LicenseLoadException> { LicenseParser.parseLicense(licence(tamper = true), keys.public) }
        assertTrue(tampered.message!!.startsWith("Invalid license: "), tampered.message)
        val unreadable = assertThrows<LicenseLoadException> { LicenseParser.parseLicense("not a licence", keys.public) }
        assertEquals("Unable to parse license key. Please ensure it is a valid Acme license key.", unreadable.message)
    }

    @Test
    fun `an expired licence is dropped with a warning and fails the date check, a future one is not yet valid`() {
        val now = DateTime.now()
        // It started two days ago and lasts one day, so it ended yesterday.
        val expired = licence(start = now.minusDays(2))
        // For an expired licence, the provider prints a warning and returns null instead of
        // throwing.
        val output = printed { assertNull(SystemPropertyContentLicenseProvider(expired).license(keys.public, LicenseLoaderContext(null, now))) }
        assertTrue(output.startsWith("WARNING: License loaded from ralraro.license.content system property is expired as of"), output)
        // Parsing alone does not reject the expired licence; only validateDates does.
        val parsed = LicenseParser.parseLicense(expired, keys.public)
        val thrown = assertThrows<LicenseExpiredException> { parsed.validateDates(now) }
        assertEquals("The license expired on ${LicenseUtils.dateTimeFormatter().print(parsed.endDate)}", thrown.message)
        // Starting tomorrow, so now falls before the start date.
        assertThrows<LicenseNotYetValidException> { LicenseParser.parseLicense(licence(start = now.plusDays(1)), keys.public).validateDates(now) }
    }

    @Test
    fun `the trial rate limit allows rateLimit uses and refuses the next, an unlimited licence has no limit`() {
        val trial = LicenseParser.parseLicense(licence(rateLimit = 2), keys.public)
        // A rateLimit of 2 allows two calls, and the third throws.
        repeat(2) { trial.utilize(LicensedProduct.OPENAPI) }
        val thrown = assertThrows<LicenseRateLimitExceededException> { trial.utilize(LicensedProduct.OPENAPI) }
        assertEquals("Your TRIAL license allows Ralraro OpenAPI 2 invocations, and that limit is used up", thrown.message)
        // At the limit exceedsLimit is false, and above it the call throws instead of returning
        // true; a rateLimit of -1 means no limit, even for a million uses.
        assertFalse(trial.exceedsLimit(2, LicensedProduct.OPENAPI))
        assertThrows<LicenseRateLimitExceededException> { trial.exceedsLimit(3, LicensedProduct.OPENAPI) }
        assertFalse(LicenseParser.parseLicense(licence(rateLimit = -1), keys.public).exceedsLimit(1_000_000, LicensedProduct.OPENAPI))
    }

    @Test
    fun `get-license against the refusing licence-server stand-in gets no licence, and a status check comes back unknown`() {
        // Binding port 0 yields a free port, which is released again for the server to bind.
        val port = ServerSocket(0).use { it.localPort }
        val server = ProcessBuilder("python3", "stubs/licence-server/server.py", "$port").redirectErrorStream(true).start()
        try {
            val deadline = System.currentTimeMillis() + 10_000
            // Retries a connection every 50 ms and fails if 10 seconds pass or the server process
            // exits.
            while (runCatching { Socket("127.0.0.1", port).close() }.isFailure) {
                check(System.currentTimeMillis() < deadline && server.isAlive) { "licence-server stand-in did not start" }
                Thread.sleep(50)
            }
            val url = URL("http://127.0.0.1:$port/")
            // What get-license does first, with a short poll in place of its two minutes.
            val record = File(dir, "record.json")
            val context = LicenseLoaderContext(url, maxAttempts = 2, intervalMilliSeconds = 10)
            val output = printed { assertNull(CachedFileLicenseProvider(record).license(DefaultPublicKeys.publicKeys, context)) }
            // url ends with "/", so the printed link is the base followed directly by
            // dashboard/validate-license.
            assertTrue(output.contains("Please visit ${url}dashboard/validate-license?code="), output)
            assertTrue(output.contains("No license was issued. Please try again."), output)
            // With no licence issued, no record file is written.
            assertFalse(record.exists())

            val v3 = LicenseParser.parseLicense(licence(server = url), keys.public) as LicenseV3
            // The server's 403 yields an Unknown status carrying the code, instead of an
            // exception.
            assertEquals(LicenseStatus.Unknown("Unexpected response code 403"), v3.checkStatus())
            // An expired cached licence is refreshed at once; the refusal leaves it unserved and the record as it was.
            val expired = licence(start = DateTime.now().minusDays(2), server = url)
            LicenseFileStore(record).save(expired, LicenseStatus.Ok(), DateTime.now().minusDays(2))
            // The record's text is kept so the test can show that the refused refresh leaves it
            // byte for byte unchanged.
            val saved = record.readText()
            assertNull(CachedFileLicenseProvider(record).license(keys.public, context))
            assertEquals(saved, record.readText())
        } finally {
            // The server process is stopped even when an assertion fails.
            server.destroy()
        }
    }
}

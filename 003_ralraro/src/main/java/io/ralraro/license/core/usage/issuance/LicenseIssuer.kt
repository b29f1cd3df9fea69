/*
 * Runs an interactive license request: it generates a random code, prints a dashboard link
 * carrying it, then polls the server until a license string comes back, returning it or null.
 */
package io.ralraro.license.core.usage.issuance

import java.net.URL

class LicenseIssuer(private val baseUrl: URL) {

    private val codeGenerator = RequestCodeGenerator()
    private val poller = LicensePoller(baseUrl)

    fun obtainLicense(maxAttempts: Int = 60, intervalMillis: Long = 2000): String? {
        val code = codeGenerator.generateCode()

        // Resolved against baseUrl, so a base path /app becomes /dashboard/..., while /app/
        // becomes /app/dashboard/....
        val loginUrl = baseUrl.toURI().resolve("dashboard/validate-license?code=$code").toString()
        println("Please visit $loginUrl and validate your license request")

        // Poll until a license is issued or the attempts run out
        val license = try {
            poller.pollLicense(code, maxAttempts, intervalMillis)
        } catch (_: Exception) {
            println("Timed out while waiting for license to be issued. Please try again.")
            return null
        }

        // Check if license is blank
        if (license.isNullOrBlank()) {
            println("No license was issued. Please try again.")
            return null
        }

        println("License successfully retrieved.")
        return license
    }

}

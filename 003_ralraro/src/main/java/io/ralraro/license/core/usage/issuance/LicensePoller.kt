/*
 * Polls the license endpoint with a request code until it yields a license or the attempts run
 * out, returning the license text or null.
 */
package io.ralraro.license.core.usage.issuance

import io.ralraro.license.core.status.HttpClientProvider
import org.slf4j.Logger
import org.slf4j.LoggerFactory
import java.net.URL
import java.net.http.HttpRequest
import java.net.http.HttpResponse
import java.time.Duration
import java.util.concurrent.TimeUnit

class LicensePoller(private val baseUrl: URL) {
    val log: Logger = LoggerFactory.getLogger(this::class.java)

    fun pollLicense(code: String, maxAttempts: Int, intervalMillis: Long): String? {
        // Sleeps intervalMillis after every unsuccessful attempt, including the last; with the
        // issuer's defaults, 60 attempts at 2000 ms wait about two minutes plus request time.
        repeat(maxAttempts) {
            try {
                val license = fetchLicense(code)
                if (license != null)
                    return license
            } catch (e: Exception) {
                log.debug("Exception while polling for license", e)
            }

            TimeUnit.MILLISECONDS.sleep(intervalMillis)
        }

        return null
    }

    private fun fetchLicense(code: String): String? {
        val uri = baseUrl.toURI().resolve("api/license/poll?code=$code")
        val request = HttpRequest.newBuilder()
            .uri(uri)
            .GET()
            .timeout(Duration.ofSeconds(5))
            .build()

        val response = HttpClientProvider.httpClient.send(request, HttpResponse.BodyHandlers.ofString())

        // A 202 means the license is not issued yet, so polling continues.
        if (response.statusCode() == 202)
            return null

        if (response.statusCode() in 200..299) {
            val body = response.body()
            return try {
                val json = JsonMapperHolder.mapper.readTree(body)
                // A 2xx body without a license field, or one that is not JSON, also yields null.
                if (json.has("license")) json["license"].asText() else null
            } catch (e: Exception) {
                log.warn("Failed to parse response body: $body", e)
                null
            }
        }

        return null
    }
}

/*
 * Asks the license server for a license's current status with a body-less POST, then maps the
 * reply to a LicenseStatus. The request is sent outside the try block, so network errors and the
 * five-second timeout reach the caller. Any parse or field-access failure after that becomes
 * Unknown.
 */
package io.ralraro.license.core.status

import io.ralraro.license.core.LicenseV3
import io.ralraro.license.core.usage.issuance.JsonMapperHolder
import java.net.URLEncoder
import java.net.http.HttpRequest
import java.net.http.HttpResponse
import java.time.Duration

fun LicenseV3.checkStatus(): io.ralraro.license.core.status.LicenseStatus {
    val licenseStatusCheckUrl = insightsServerURL.toURI().resolve(
        "/api/orgs/${organisationId}/licenses/status/${
            URLEncoder.encode(licenseId.toString(), "UTF-8")
        }"
    ).toURL()

    val request = HttpRequest.newBuilder()
        .uri(licenseStatusCheckUrl.toURI())
        .header("Content-Type", "application/json")
        .timeout(Duration.ofSeconds(5))
        .POST(HttpRequest.BodyPublishers.noBody())
        .build()

    val response: HttpResponse<String> = HttpClientProvider.httpClient.send(
        request, HttpResponse.BodyHandlers.ofString()
    )

    val body: String = response.body()
    try {
        val jsonBody = JsonMapperHolder.mapper.readTree(body)
        return when (response.statusCode()) {
            200 -> {
                when {
                    // refreshedLicense is checked first, so a reply that holds both it and warning
                    // yields Refreshed.
                    jsonBody.has("refreshedLicense") -> {
                        val refreshedLicense = jsonBody["refreshedLicense"].asText()
                        logger.info("Received refreshed license from server.")
                        io.ralraro.license.core.status.LicenseStatus.Refreshed(refreshedLicense)
                    }
                    jsonBody.has("warning") -> io.ralraro.license.core.status.LicenseStatus.OkWithWarning(jsonBody["warning"].asText())
                    else -> io.ralraro.license.core.status.LicenseStatus.Ok()
                }
            }
            // If a 410 reply has no error field, asText is called on null and throws, and the
            // catch below turns that into Unknown.
            410 -> io.ralraro.license.core.status.LicenseStatus.Revoked(jsonBody["error"].asText())
            else -> {
                logger.warn(
                    "Unable to check license revocation status for {}: Server returned a {} with body {}",
                    licenseId,
                    response.statusCode(),
                    body.takeIf(String::isNotBlank) ?: "(empty)"
                )
                io.ralraro.license.core.status.LicenseStatus.Unknown("Unexpected response code ${response.statusCode()}")
            }
        }
    } catch (e: Exception) {
        logger.warn("Invalid response body for license check: ${e.message}", e)
        // The Unknown message carries the raw status and body, so callers can see exactly what the
        // server sent.
        return io.ralraro.license.core.status.LicenseStatus.Unknown("Unexpected response. Status=${response.statusCode()}, body=${body}")
    }
}

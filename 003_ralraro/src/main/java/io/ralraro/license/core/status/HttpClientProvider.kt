package io.ralraro.license.core.status

import java.net.http.HttpClient
import java.time.Duration

/**
 * Provides a shared HTTP client with a 5-second connect timeout that always follows redirects.
 */
object HttpClientProvider {
    /**
     * Built once and shared, so every caller gets the same timeout and redirect policy.
     */
    val httpClient: HttpClient = HttpClient.newBuilder()
        .connectTimeout(Duration.ofSeconds(5))
        .followRedirects(HttpClient.Redirect.ALWAYS)
        .build()
}

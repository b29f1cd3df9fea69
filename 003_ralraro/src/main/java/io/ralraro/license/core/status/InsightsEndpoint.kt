package io.ralraro.license.core.status

import java.net.URL

object InsightsEndpoint {

    const val defaultInsightsUrl: String = "https://insights.example";

    // Get the insights URL from system property or environment variable or uses default
    // Priority : System Property -> Environment Variable -> Default
    val insightsUrl: URL = run {
        val systemProperty = System.getProperty("ralraro.insights.url")

        when {
            !systemProperty.isNullOrBlank() -> URL(systemProperty)
            else -> {
                val url = System.getenv("RALRARO_INSIGHTS_URL")
                // A blank environment value counts as unset; a malformed one throws
                // MalformedURLException here, during object initialization.
                if (!url.isNullOrBlank()) URL(url) else URL(defaultInsightsUrl)
            }
        }

    }
}

/*
 * Runs block only when the resolved license casts to License2 and is unexpired; otherwise, or if
 * anything throws, including block itself, it returns null.
 */
package io.ralraro.reporter.reporting

import io.ralraro.license.core.LicenseResolver
import io.ralraro.license.core.status.License2

fun <T> ifLicense(block: () -> T): T? {
    return try {
        val license = LicenseResolver.license() as License2
        if(license.isExpired()) return null
        return block()
    } catch(e: Exception) {
        null
    }
}

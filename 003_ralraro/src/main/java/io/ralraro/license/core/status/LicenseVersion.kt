/*
 * Version tag for saved records, written to JSON as lowercase text.
 */
package io.ralraro.license.core.status

import com.fasterxml.jackson.annotation.JsonCreator
import com.fasterxml.jackson.annotation.JsonValue

enum class LicenseVersion {
    V1;

    companion object {
        @JvmStatic
        @JsonCreator
        fun fromName(licenseName: String): LicenseVersion {
            // Matches without regard to case, so "v1" and "V1" both give V1; an unknown name
            // throws NoSuchElementException.
            return entries.first { it.name.equals(licenseName, ignoreCase = true) }
        }
    }

    @JsonValue
    fun toJsonValue(): String {
        return this.name.lowercase()
    }
}

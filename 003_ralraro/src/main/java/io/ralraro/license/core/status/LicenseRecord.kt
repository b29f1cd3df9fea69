/*
 * Holds a stored license string with its version, its last status and the time it was last
 * validated, serialised by Jackson under the same field names.
 */
package io.ralraro.license.core.status

import com.fasterxml.jackson.annotation.JsonProperty
import org.joda.time.DateTime

data class LicenseRecord(
    @param:JsonProperty("version") @get:JsonProperty("version") val version: LicenseVersion,
    @param:JsonProperty("license") @get:JsonProperty("license") val license: String,
    @param:JsonProperty("status") @get:JsonProperty("status") val status: LicenseStatusType,
    @param:JsonProperty("lastValidated") @get:JsonProperty("lastValidated") val lastValidated: DateTime,
)

/*
 * The closed set of outcomes that checkStatus returns. Every case except Revoked also implements
 * LicenseStatusType, so Revoked cannot be stored in LicenseRecord.status.
 */
package io.ralraro.license.core.status

import com.fasterxml.jackson.annotation.JsonProperty

sealed class LicenseStatus {
    class Ok : LicenseStatus(), LicenseStatusType {
        /**
         * Ok has no fields, so any two instances compare equal.
         */
        override fun equals(other: Any?): Boolean {
            return other is Ok
        }
        override fun toString(): String {
            return "Ok"
        }
    }

    data class OkWithWarning(@param:JsonProperty("warning") val warning: String) : LicenseStatus(), LicenseStatusType

    data class Refreshed(@param:JsonProperty("license") val license: String) : LicenseStatus(), LicenseStatusType

    data class Revoked(@param:JsonProperty("message") val message: String) : LicenseStatus()

    data class Unknown(@param:JsonProperty("message") val message: String) : LicenseStatus(), LicenseStatusType
}

/*
 * Lets Jackson write and read LicenseStatusType values polymorphically. A "type" property holding
 * one of the names below, such as "okWithWarning", picks the LicenseStatus subclass to build, and
 * each class's JsonProperty parameters supply its other fields.
 */
package io.ralraro.license.core.status

import com.fasterxml.jackson.annotation.JsonSubTypes
import com.fasterxml.jackson.annotation.JsonTypeInfo

@JsonTypeInfo(use = JsonTypeInfo.Id.NAME, include = JsonTypeInfo.As.PROPERTY, property = "type")
@JsonSubTypes(
    JsonSubTypes.Type(value = LicenseStatus.Ok::class, name = "ok"),
    JsonSubTypes.Type(value = LicenseStatus.OkWithWarning::class, name = "okWithWarning"),
    JsonSubTypes.Type(value = LicenseStatus.Revoked::class, name = "revoked"),
    JsonSubTypes.Type(value = LicenseStatus.Refreshed::class, name = "refreshed"),
    JsonSubTypes.Type(value = LicenseStatus.Unknown::class, name = "unknown")
)
interface LicenseStatusType

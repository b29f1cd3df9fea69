/*
 * Set of label strings, used as a map key in usage data.
 */
package io.ralraro.license.core.dto

data class Labels(val values: Set<String>)

/*
 * Keeps the variable name and the number 3500 as file-private constants.
 */
package io.ralraro.license.core.providers.sources

private const val CONTENT_ENV_NAME = "RALRARO_LICENSE_CONTENT"
private const val PRIORITY = 3500

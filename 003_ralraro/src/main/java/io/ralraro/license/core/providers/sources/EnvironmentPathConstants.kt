/*
 * Keeps the variable name and the number 3000 as file-private constants.
 */
package io.ralraro.license.core.providers.sources

private const val PATH_ENV_NAME = "RALRARO_LICENSE_PATH"
private const val PRIORITY = 3000

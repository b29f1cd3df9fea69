/*
 * Keeps the property name and the number 4000 as file-private constants.
 */
package io.ralraro.license.core.providers.sources

private const val PATH_PROPERTY_NAME = "ralraro.license.path"
private const val PRIORITY = 4000

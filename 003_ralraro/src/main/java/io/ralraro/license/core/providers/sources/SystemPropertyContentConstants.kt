/*
 * Keeps the property name and the number 4500 as file-private constants.
 */
package io.ralraro.license.core.providers.sources

private const val CONTENT_PROPERTY_NAME = "ralraro.license.content"
private const val PRIORITY = 4500

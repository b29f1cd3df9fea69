/*
 * Maps a null, empty or blank path to no file, and otherwise wraps it.
 */
package io.ralraro.license.core.providers.sources

import java.io.File

internal fun pathToFile(path: String?): File? = path?.takeIf { it.isNotBlank() }?.let { File(it) }

package io.ralraro.license.core.providers.sources

import java.io.File

private const val PRIORITY = 2000

fun getLicenseFile(): File = LICENSE_FILE

/**
 * This is read once, at class initialisation, so later calls to setProperty are not seen.
 */
private val LICENSE_FILE_PROPERTY: String? = System.getProperty("ralraro.license.file")
private val DEFAULT_LICENSE_FILE = File(System.getProperty("user.home"), ".ralraro/ralraro-license.txt")
/**
 * When ralraro.license.file is set it wins over the default .ralraro/ralraro-license.txt
 * under user.home.
 */
private val LICENSE_FILE: File = LICENSE_FILE_PROPERTY?.let { File(it) } ?: DEFAULT_LICENSE_FILE

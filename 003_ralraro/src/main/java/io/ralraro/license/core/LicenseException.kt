/*
 * Plain exception subclass that carries only a message string.
 */
package io.ralraro.license.core

class LicenseException(message: String) : Exception(message)

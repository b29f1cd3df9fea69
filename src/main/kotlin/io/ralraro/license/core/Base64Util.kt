/*
 * Unwraps labelled armored text into bytes, and throws when decoding yields null.
 */
package io.ralraro.license.core

import io.ralraro.license.core.pem.Pem

object Base64Util {
    fun decode(text: String, label: String): ByteArray = Pem.decodeArmored(text, label)!!
}

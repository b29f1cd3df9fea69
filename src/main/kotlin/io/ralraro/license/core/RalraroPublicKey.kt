package io.ralraro.license.core

import java.security.PublicKey

/**
 * The product's own public key is not part of these sources. This key holds no key material, so
 * every signature check made against it fails and each licence is refused.
 */
object RalraroPublicKey {
    val value: PublicKey = object : PublicKey {
        override fun getAlgorithm() = "RSA"
        override fun getFormat() = "X.509"
        override fun getEncoded() = ByteArray(0)
    }
}

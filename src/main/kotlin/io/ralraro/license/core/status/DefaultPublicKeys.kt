/*
 * Exposes the key from RalraroPublicKey; publicKey() returns that same instance on each call.
 */
package io.ralraro.license.core.status

import io.ralraro.license.core.RalraroPublicKey
import java.security.PublicKey

object DefaultPublicKeys {
    val publicKeys: PublicKey = RalraroPublicKey.value

    fun publicKey(): PublicKey = publicKeys
}

package io.ralraro.license.core.usage.issuance

import java.security.SecureRandom
import kotlin.random.asKotlinRandom

class RequestCodeGenerator {
    fun generateCode(): String {
        // The code authorizes fetching the issued license, so it must not be predictable
        val random = SecureRandom().asKotlinRandom()
        // Six characters from 36 symbols give about 2.2 billion possible codes.
        return (1..6).map { (('A'..'Z') + ('0'..'9')).random(random) }.joinToString("")
    }
}

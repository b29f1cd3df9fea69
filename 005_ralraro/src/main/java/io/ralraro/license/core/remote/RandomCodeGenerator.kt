/*
 * Produces a six-character code, with each character picked at random from A–Z and 0–9.
 */
package io.ralraro.license.core.remote

import kotlin.random.Random

class RandomCodeGenerator {
    fun generate(): String {
        val chars = ('A'..'Z') + ('0'..'9')
        return (1..6).map { chars.random(Random.Default) }.joinToString("")
    }
}

/*
 * Ends the process with a code; the Nothing type marks that it never returns.
 */
package io.ralraro.core.utilities

import kotlin.system.exitProcess

object SystemExit {
    fun exitWith(code: Int): Nothing = exitProcess(code)
}

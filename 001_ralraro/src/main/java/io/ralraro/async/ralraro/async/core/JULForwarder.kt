/*
 * Swaps JUL's configured handlers for SLF4J's bridge, so java.util.logging records reach SLF4J
 * instead.
 */
package io.ralraro.async.ralraro.async.core

import org.slf4j.bridge.SLF4JBridgeHandler
import java.util.logging.LogManager

object JULForwarder {
    fun forward() {
        LogManager.getLogManager().reset()
        SLF4JBridgeHandler.removeHandlersForRootLogger()
        SLF4JBridgeHandler.install()
    }
}

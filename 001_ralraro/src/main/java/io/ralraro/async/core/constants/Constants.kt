/*
 * Defines shared string constants, mostly setting names, and a helper that looks up such a name in
 * the environment or system properties.
 */
package io.ralraro.async.core.constants

import io.ralraro.core.utilities.Utilities

const val EXTENDED_SCHEMA = "EXTENDED_SCHEMA"
const val AVAILABLE_SERVERS = "AVAILABLE_SERVERS"
const val AVAILABLE_PROTOCOLS = "AVAILABLE_PROTOCOLS"
const val MESSAGE_COUNT_REPORT = "Message Count Report"
const val LICENSE_SERVER_URL = "LICENSE_SERVER_URL"

const val SCHEMA_REGISTRY_URL = "SCHEMA_REGISTRY_URL"
const val SCHEMA_REGISTRY_KIND = "SCHEMA_REGISTRY_KIND"
const val EXAMPLES_DIR = "EXAMPLES_DIR"
const val OVERLAY_FILE = "OVERLAY_FILE"

const val GOOGLE_PUB_SUB_EMULATOR_HOST = "PUB_SUB_EMULATOR_HOST"
const val GOOGLE_PUB_SUB_SUBSCRIPTION_PREFIX = "ralraro-google-pub-sub-subscription"
const val GOOGLE_PUB_SUB_PROJECT_ID = "PUB_SUB_PROJECT_ID"

/**
 * Platform-dependent, so text built with it differs between Windows and other systems.
 */
val newLine: String = System.lineSeparator()

/**
 * Passes the same name as both lookup keys and maps a missing value to an empty string, so callers
 * never get null but cannot tell unset from empty.
 */
fun read(constant: String): String {
  return Utilities.readEnvVarOrProperty(constant, constant) ?: ""
}

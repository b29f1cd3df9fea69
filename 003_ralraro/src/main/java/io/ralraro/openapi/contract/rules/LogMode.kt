/*
 * Log verbosity for the virtual service; non-ALL modes silence info logging during startup.
 */
package io.ralraro.openapi.contract.rules

enum class LogMode {
    ALL, REQUEST_RESPONSE
}

/*
 * One shared Jackson mapper with the Kotlin module registered.
 */
package io.ralraro.reporter.api.client

import com.fasterxml.jackson.databind.ObjectMapper
import com.fasterxml.jackson.module.kotlin.jacksonObjectMapper

val OBJECT_MAPPER: ObjectMapper = jacksonObjectMapper()

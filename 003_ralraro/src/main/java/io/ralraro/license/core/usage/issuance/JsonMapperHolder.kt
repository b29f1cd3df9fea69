/*
 * Provides one shared Jackson mapper, used for usage payloads and poll responses, with Joda time
 * support, dates written as text instead of numeric timestamps, and the JVM default time zone.
 */
package io.ralraro.license.core.usage.issuance

import com.fasterxml.jackson.databind.ObjectMapper
import com.fasterxml.jackson.databind.SerializationFeature
import com.fasterxml.jackson.databind.json.JsonMapper
import com.fasterxml.jackson.datatype.joda.JodaModule
import java.util.TimeZone

object JsonMapperHolder {
    val mapper: ObjectMapper =
        JsonMapper.builder()
            .addModule(JodaModule())
            .configure(SerializationFeature.WRITE_DATES_AS_TIMESTAMPS, false)
            .defaultTimeZone(TimeZone.getDefault())
            .build()
}

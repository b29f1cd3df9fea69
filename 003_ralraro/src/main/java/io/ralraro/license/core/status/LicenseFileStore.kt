/*
 * Saves a single status record as pretty-printed JSON through the shared mapper, reads it back,
 * and deletes the file on request.
 */
package io.ralraro.license.core.status

import io.ralraro.license.core.usage.issuance.JsonMapperHolder
import java.io.File
import org.joda.time.DateTime
import org.slf4j.Logger
import org.slf4j.LoggerFactory

internal class LicenseFileStore(private val file: File) {
    val logger: Logger = LoggerFactory.getLogger(javaClass)

    fun save(insightsReportURL: String, operationStatus: LicenseStatusType, now: DateTime) {
        // Every saved record is tagged LicenseVersion.V1.
        val record = LicenseRecord(LicenseVersion.V1, insightsReportURL, operationStatus, now)

        val recordJson = JsonMapperHolder.mapper.writerWithDefaultPrettyPrinter().writeValueAsString(record)
        logger.debug("Saving license record ($recordJson) to file: ${file.absolutePath}")

        // Creates any missing parent directories so that writeText can create the file; earlier
        // content is replaced.
        file.parentFile.mkdirs()
        file.writeText(recordJson)
    }

    /**
     * A missing file and an unreadable one both give null, so callers cannot tell them apart.
     */
    fun load(): LicenseRecord? {
        if(!file.exists()) return null
        return try {
            JsonMapperHolder.mapper.readValue(file.readText(), LicenseRecord::class.java)
        } catch (exception: Exception) {
            logger.warn("Unable to read license file: ${file.absolutePath}. Error: ${exception.message}")
            null
        }
    }

    fun delete() {
        if(file.exists()) {
            file.delete()
        }
    }
}

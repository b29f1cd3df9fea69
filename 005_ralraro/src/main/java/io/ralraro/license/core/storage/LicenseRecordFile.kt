/*
 * Stores a single license record as pretty-printed JSON in one file and reads it back, tagging
 * each save with record version V1. A save overwrites the whole file. A read returns null for a
 * missing, unreadable or unparseable file alike, so callers cannot tell these cases apart.
 */
package io.ralraro.license.core.storage

import io.ralraro.license.core.remote.ObjectMapperHolder
import org.joda.time.DateTime
import org.slf4j.Logger
import org.slf4j.LoggerFactory
import java.io.File

class LicenseRecordFile(private val file: File) {
    val logger: Logger = LoggerFactory.getLogger(this::class.java)

    fun save(licenseText: String, status: LicenseStatusResult, validatedAt: DateTime) {
        val record = LicenseRecord(
            version = LicenseRecordVersion.V1,
            licenseText = licenseText,
            status = status,
            validatedAt = validatedAt
        )
        val json = ObjectMapperHolder.mapper().writerWithDefaultPrettyPrinter().writeValueAsString(record)
        logger.debug("Saving license record to file: ${file.absolutePath}")
        file.writeText(json)
    }

    fun read(): LicenseRecord? {
        if (!file.exists()) return null
        return try {
            val content = file.readText()
            ObjectMapperHolder.mapper().readValue(content, LicenseRecord::class.java)
        } catch (e: Exception) {
            logger.warn("Unable to read license file: ${file.absolutePath}. Error: ${e.message}")
            null
        }
    }

    fun delete() {
        if (file.exists()) {
            file.delete()
        }
    }
}

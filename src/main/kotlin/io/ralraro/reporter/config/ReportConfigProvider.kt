/*
 * Supplies the report folder, or null when none is set.
 */
package io.ralraro.reporter.config

import java.nio.file.Path

interface ReportConfigProvider {
    val reportDirPath: Path?
}

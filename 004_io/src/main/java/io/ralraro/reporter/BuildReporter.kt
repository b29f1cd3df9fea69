/*
 * Gives callers one entry point for submitting build metadata with a CTRF report publisher to the
 * service at baseUrl. It forwards every argument to BuildReportSubmitter and returns its Boolean
 * result unchanged.
 */
package io.ralraro.reporter

import io.ralraro.reporter.generated.dto.build.BuildMetaData
import io.ralraro.reporter.internal.BuildReportSubmitter
import io.ralraro.reporter.internal.dto.ctrf.CtrfBuildReportPublisher
import java.net.URL
import java.util.UUID

object BuildReporter {
    /**
     * ralraroConfigFilePath and publisher have no defaults and follow the defaulted flags, so a
     * caller who omits noVerify or verbose must pass them by name.
     */
    fun send(
        baseUrl: URL,
        licenseId: UUID?,
        meta: BuildMetaData,
        noVerify: Boolean = false,
        verbose: Boolean = false,
        ralraroConfigFilePath: String?,
        publisher: CtrfBuildReportPublisher,
    ): Boolean {
        return BuildReportSubmitter.submit(
            baseUrl,
            meta,
            licenseId,
            noVerify,
            verbose,
            ralraroConfigFilePath,
            publisher
        )
    }
}

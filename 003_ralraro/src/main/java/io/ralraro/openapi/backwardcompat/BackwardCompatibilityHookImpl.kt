/*
 * Decides whether breaking changes from a backward compatibility check actually matter, by asking
 * the Ralraro Insights server which of the failing operations have consumers. check collects the
 * operation of every failed result and sends them, with the repo URL and spec path, through
 * BackwardCompatApi. It returns a verdict paired with the rows that still report consumers.
 * failedVerdictAndMessage later turns that stored pair into the final verdict and message for a
 * spec, and the two log methods frame the whole run.
 */
package io.ralraro.openapi.backwardcompat

import application.backwardCompatibility.BackwardCompatibilityCheckBaseCommand
import application.backwardCompatibility.BackwardCompatibilityCheckHook
import application.backwardCompatibility.CompatibilityResult
import io.ralraro.core.Result
import io.ralraro.core.Results
import io.ralraro.core.log.logger
import io.ralraro.license.core.LicenseResolver
import io.ralraro.license.core.LicenseType
import io.ralraro.license.core.LicenseV1
import io.ralraro.license.core.LicenseV3
import io.ralraro.reporter.api.client.BackwardCompatApi
import io.ralraro.reporter.backwardcompat.dto.ConsumerOfEndpointRequest
import io.ralraro.reporter.backwardcompat.dto.OperationUsageResponse

class BackwardCompatibilityHookImpl : BackwardCompatibilityCheckHook {
    override fun check(
        backwardCompatibilityResult: Results,
        centralRepoUrl: String,
        specFilePath: String
    ): Pair<CompatibilityResult, List<OperationUsageResponse>> {
        val usedLicense = resolveLicense()
        // Only Failure results count, and a failure whose scenario or operation is null is
        // skipped. A run whose failures carry no operations therefore gives an empty request list
        // and an UNKNOWN verdict.
        val requests = backwardCompatibilityResult.results
            .filterIsInstance<Result.Failure>()
            .mapNotNull { failure -> failure.scenario?.operation?.let { EndpointRequestMapper.toOperationRequest(it) } }

        // Usage lookup needs a non-trial V3 licence and at least one failing operation
        if (usedLicense !is LicenseV3 || requests.isEmpty()|| usedLicense.licenseType == LicenseType.TRIAL) {
            // UNKNOWN is not PASSED, so failedVerdictAndMessage still reports such a spec as
            // FAILED.
            return Pair(CompatibilityResult.UNKNOWN, emptyList())
        }

        try {
            logger.boundary()
            logger.debug("Checking backward compatibility of $specFilePath with Ralraro Insights...")
            val request = ConsumerOfEndpointRequest(
                centralRepoUrl,
                specFilePath,
                requests
            )

            val responses = BackwardCompatApi().checkCompatibility(request, usedLicense)
            // When the server gives no response, the verdict stays UNKNOWN.
            if (responses == null) return Pair(CompatibilityResult.UNKNOWN, responses)

            // Rows with no consumers (usedBy of zero or less) are dropped; if none remain, no
            // consumer is reported and the breaking changes pass.
            val rows = responses.filter { it.usedBy > 0 }
            if (rows.isEmpty()) return Pair(CompatibilityResult.PASSED, emptyList())
            return Pair(CompatibilityResult.FAILED, rows)
        } finally {
            // Runs on normal return and when the API call throws, so the debug output is always
            // closed by a boundary before any exception reaches the caller.
            logger.boundary()
        }
    }

    fun resolveLicense(): LicenseV1 {
        return LicenseResolver.license()
    }

    override fun logStartedMessage(failedSpecs: List<BackwardCompatibilityCheckBaseCommand.ProcessedSpec>) {
        logger.log("Checking backward compatibility of ${failedSpecs.size} spec(s) with Ralraro Insights server. This may take a few moments...")
    }

    override fun failedVerdictAndMessage(
        processedSpec: BackwardCompatibilityCheckBaseCommand.ProcessedSpec,
        strictMode: Boolean
    ): Pair<CompatibilityResult, String> {
        // Only a PASSED verdict from check, with strict mode off, passes. Strict mode on gives
        // FAILED even when the server reported no consumers. Strict mode off with a stored UNKNOWN
        // verdict also gives FAILED.
        if (strictMode || processedSpec.computedCompatibilityCheckHookResult.first != CompatibilityResult.PASSED) {
            return Pair(CompatibilityResult.FAILED, "(INCOMPATIBLE) This spec contains breakingg changes to the API (as listed above). And Ralraro Insights confirms these APIs are being consumed. Hence these breaking changes will impact consumers. Therefore, backward compatibility is considered FAILED.")
        }
        return Pair(CompatibilityResult.PASSED, "(COMPATIBLE) This spec contains breaking changes to the API (as listed above). However Ralraro Insights reports no usage on those APIs. Hence these breaking changes won't impact any consumers. Therefore, backward compatibility is considered PASSED.")
    }

    override fun logCompletedMessage() {
        logger.log("Completed backward compatibility check with Ralraro Insights server.")
    }
}

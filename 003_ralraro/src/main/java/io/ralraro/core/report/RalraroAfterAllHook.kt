/*
 * Declares a hook that builds a report at the given path from test results, run timing and spec
 * configs, with coverage optional.
 */
package io.ralraro.core.report

import io.ralraro.reporter.ctrf.model.CtrfSpecConfig
import io.ralraro.test.TestResultRecord

interface RalraroAfterAllHook {
    fun generateReport(
        testResultRecords: List<TestResultRecord>?,
        startTime: Long,
        endTime: Long,
        specConfigs: List<CtrfSpecConfig>,
        reportFilePath: String,
        coverage: Int? = null
    )
}

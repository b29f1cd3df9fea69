/*
 * Bundles optional paths to the coverage, stub-usage, central-repo and config files; a null path
 * means that file is left out.
 */
package io.ralraro.reporter.internal.reports

data class ReportPaths(val coverage: String?, val stubUsage: String?, val centralRepo: String?, val config: String?)

object ReportPathsFactory {
    fun create(coverage: String?, stubUsage: String?, centralRepo: String?, config: String?) =
        ReportPaths(coverage, stubUsage, centralRepo, config)
}

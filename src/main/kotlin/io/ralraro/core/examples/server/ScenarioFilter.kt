/*
 * Decides whether a scenario is chosen by three filters, each skipped when blank: name parts that
 * must appear, name parts that must not, and an && expression whose clauses are checked against
 * the scenario's method, path, status, header keys and query keys.
 */
package io.ralraro.core.examples.server

import io.ralraro.core.Scenario

/**
 * Chooses scenarios: filterName must be in the scenario name, filterNotName must not, and each
 * clause of filter ("METHOD='GET,POST' && PATH='/users'") must hold one of its comma-separated values.
 */
class ScenarioFilter(private val filterName: String?, private val filterNotName: String?, private val filter: String?) {
    fun matches(scenario: Scenario): Boolean {
        if (!filterName.isNullOrBlank() && filterName.split(",").none { scenario.name.contains(it.trim()) }) return false
        if (!filterNotName.isNullOrBlank() && filterNotName.split(",").any { scenario.name.contains(it.trim()) }) return false
        // A null or empty filter yields no clauses, so all() returns true, and a clause with an
        // unknown key also passes.
        return filter.orEmpty().split("&&").map { it.trim() }.filter { it.isNotEmpty() }.all { clause ->
            val key = clause.substringBefore("=").trim().uppercase()
            val values = clause.substringAfter("=").trim().removeSurrounding("'").removeSurrounding("\"").split(",").map { it.trim() }
            val request = scenario.httpRequestPattern
            // Optional header and query keys carry a trailing "?", which is dropped before
            // comparing; header names compare case-insensitively, query keys exactly. A STATUS
            // value such as "2xx" matches by first digit, so 204 passes.
            when (key) {
                "METHOD" -> values.any { it.equals(scenario.method, ignoreCase = true) }
                "PATH" -> values.any { it == scenario.path }
                "STATUS" -> values.any { it == scenario.status.toString() || it.length == 3 && it.endsWith("xx") && it[0] == scenario.status.toString()[0] }
                "HEADERS" -> values.any { value -> request.headersPattern.keys.any { it.removeSuffix("?").equals(value, ignoreCase = true) } }
                "QUERY-PARAM" -> values.any { value -> request.queryPattern.keys.any { it.removeSuffix("?") == value } }
                else -> true
            }
        }
    }
}

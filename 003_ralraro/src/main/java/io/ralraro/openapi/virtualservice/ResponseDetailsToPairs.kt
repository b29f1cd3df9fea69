/*
 * Flattens a status-to-details map into a list of pairs, in the map's own entry iteration order.
 */
package io.ralraro.openapi.virtualservice

import io.ralraro.stub.ResponseDetails

internal object ResponseDetailsToPairs : (Map<Int, ResponseDetails>) -> List<Pair<Int, ResponseDetails>> {
    override fun invoke(map: Map<Int, ResponseDetails>): List<Pair<Int, ResponseDetails>> {
        return map.entries.map { (statusCode, details) -> statusCode to details }
    }
}

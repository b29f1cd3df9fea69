/*
 * A Jackson-mapped usage record that groups consumption entries under a set of labels, plus a
 * factory that converts per-label counters into these records.
 */
package io.ralraro.license.core.dto

import com.fasterxml.jackson.annotation.JsonProperty
import io.ralraro.license.core.displayName
import io.ralraro.license.core.support.UsageKey

data class Usage(@JsonProperty("labels") val labels: Collection<String> = setOf(), @JsonProperty("consumption") val consumption: Collection<Consumption>) {
    companion object {
        /**
         * Produces one Usage per Labels key. Each UsageKey/count pair becomes a Consumption
         * carrying product name, anonymous id, count, protocol display name and uuid. An empty map
         * yields an empty list.
         */
        fun fromUtilizationData(data: Map<Labels, Map<UsageKey, Int>>): List<Usage> {
            return data.map { (labels, usage) ->
                Usage(
                    labels = labels.values.distinct(),
                    consumption = usage.map { (ruleTag, usageCount) ->
                        val source = ruleTag.product()
                        val product = source.productName
                        val anonymousId = ruleTag.anonymousId()
                        Consumption(
                            product,
                            anonymousId,
                            usageCount,
                            displayName(ruleTag.protocol()),
                            ruleTag.uuid()
                        )
                    }
                )
            }
        }
    }
}

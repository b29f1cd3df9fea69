/*
 * JSON record that pairs a label collection with the feature consumption counted under those
 * labels.
 */
package io.ralraro.license.core.dto

import com.fasterxml.jackson.annotation.JsonProperty

data class Usage(
    @JsonProperty("labels") @get:JsonProperty("labels")
    val labels: Collection<String> = setOf(),
    @JsonProperty("consumption") @get:JsonProperty("consumption")
    val consumption: Collection<Consumption>,
) {
    companion object {
        /**
         * Each map entry becomes one Usage, and an empty map gives an empty list. The licensee is
         * appended to the entry's labels, and distinct drops it if it is already there. For
         * example, labels {x, L} with licensee L give [x, L].
         */
        fun fromUtilizationData(licensee: String, data: Map<Labels, Map<String, Int>>): List<Usage> {
            return data.map {
                Usage(
                    labels = (it.key.values + arrayOf(licensee)).distinct(),
                    consumption = it.value.map { featureData ->
                        Consumption(
                            feature = featureData.key,
                            used = featureData.value,
                        )
                    }
                )
            }
        }
    }
}

package io.ralraro.conversions

import com.fasterxml.jackson.databind.ObjectMapper
import com.fasterxml.jackson.dataformat.yaml.YAMLMapper
import com.jayway.jsonpath.Configuration
import com.jayway.jsonpath.JsonPath
import java.io.File

/** The spec text as served: with the overlay that lies beside the spec applied. */
class OpenApiSpecification {
    companion object {
        /** The overlay of "orders.yaml" is "orders_overlay.yaml" beside it; empty when there is none. */
        fun getImplicitOverlayContent(specPath: String): String {
            val spec = File(specPath).absoluteFile
            return spec.parentFile.resolve("${spec.nameWithoutExtension}_overlay.yaml").takeIf { it.isFile }?.readText().orEmpty()
        }

        /**
         * Applies an OpenAPI overlay: each action's target (a JSONPath) is removed when "remove" is
         * true, or else has the action's "update" object merged into it.
         */
        fun applyOverlay(specText: String, overlayContent: String): String {
            if (overlayContent.isBlank()) return specText
            val yaml = YAMLMapper()
            val document = JsonPath.parse(yaml.readValue(specText, Any::class.java), Configuration.defaultConfiguration())
            val actions = (yaml.readValue(overlayContent, Map::class.java)["actions"] as? List<*>).orEmpty().filterIsInstance<Map<*, *>>()
            actions.forEach { action ->
                val target = action["target"] as? String ?: return@forEach
                if (action["remove"] == true) document.delete(target)
                else (action["update"] as? Map<*, *>)?.forEach { (key, value) -> document.put(target, key.toString(), value) }
            }
            return yaml.writeValueAsString(ObjectMapper().convertValue(document.json<Any>(), Any::class.java))
        }
    }
}

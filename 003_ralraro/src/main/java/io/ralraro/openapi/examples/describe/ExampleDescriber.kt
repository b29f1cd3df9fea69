package io.ralraro.openapi.examples.describe

import io.ralraro.core.Scenario
import io.ralraro.core.discriminator.DiscriminatorMetadata
import io.ralraro.core.pattern.HasValue
import io.ralraro.core.value.JSONObjectValue
import io.ralraro.core.value.StringValue
import io.ralraro.core.value.Value

private const val DESCRIPTION_KEY = "description"

/**
 * Describes a single OpenAPI example by generating human-readable "description" fields
 * for both the HTTP request and the HTTP response.
 *
 * Descriptions are generated based on:
 *  - HTTP method (GET/POST/PUT/PATCH/DELETE)
 *  - the endpoint path
 *  - optional mutation details
 *  - optional discriminator values (primary/fallback)
 *
 * @param example The OpenAPI example JSON object
 * @param primaryDiscriminator Primary discriminator (could be empty)
 * @param fallbackDiscriminator Fallback discriminator, used when the primary one has no value
 * @param scenario Scenario wrapped inside HasValue
 */
class ExampleDescriber(
    private val example: JSONObjectValue,
    private val primaryDiscriminator: DiscriminatorMetadata,
    private val fallbackDiscriminator: DiscriminatorMetadata,
    private val scenario: HasValue<Scenario>,
) {

    fun describe(): JSONObjectValue {

        val exampleAsMap = example.jsonObject

        // Both casts throw if either key is missing or not a JSON object, so the example must
        // already hold a request and a response.
        val httpRequest = exampleAsMap["http-request"] as JSONObjectValue
        val httpResponse = exampleAsMap["http-response"] as JSONObjectValue

        val scenario = this.scenario.value

        // Only status 400 gets bad-request wording; every other status, including other 4xx and
        // 5xx codes, takes the method-based path.
        val requestDescription = if (scenario.status == 400) {
            badRequestDescription(httpRequest.jsonObject, mutationSummary(this.scenario))
        } else {
            requestDescription(httpRequest.jsonObject, mutationSummary(this.scenario))
        }

        val responseDescription =  if(scenario.status == 400) {
            // The response description is built from the request map, because method and path live
            // only in the request.
            badRequestResponseDescription(httpRequest.jsonObject)
        } else {
            responseDescription(httpRequest.jsonObject)
        }

        val requestDescriptionObject = mapOf(DESCRIPTION_KEY to requestDescription.toStringValue())
        val responseDescriptionObject = mapOf(DESCRIPTION_KEY to responseDescription.toStringValue())

        val newExample = mapOf(
            "http-request" to httpRequest.copy(httpRequest.jsonObject.plus(requestDescriptionObject)),
            "http-response" to httpResponse.copy(httpResponse.jsonObject.plus(responseDescriptionObject))
        )

        // Keys other than the request and response are carried over untouched, so only the two
        // description fields change.
        val unchangedExampleData = exampleAsMap.filterNot { (key, _) ->
            key == "http-request" || key == "http-response"
        }

        // Any existing description in the request or response is replaced, since plus lets the
        // later map win on duplicate keys.
        return example.copy(unchangedExampleData.plus(newExample))
    }

    /**
     * Generates a description for a bad request.
     */
    private fun badRequestDescription(requestMap: Map<String, Value>, mutation: String?): String {
        // A missing method or path is interpolated as the text "null" rather than failing.
        val method = requestMap["method"]?.toStringLiteral()
        val path = requestMap["path"]?.toStringLiteral()

        // The mutation suffix is left off when the summary is null, but an empty summary still
        // adds " | Mutation: ".
        return "This is an example of a bad request for $method $path endpoint" +
                (mutation?.let { " | Mutation: $it" } ?: "")
    }

    /**
     * Generates a description for a response of bad request sent to given method type and path.
     */
    private fun badRequestResponseDescription(requestMap: Map<String, Value>): String {
        val method = requestMap["method"]?.toStringLiteral()
        val path = requestMap["path"]?.toStringLiteral()

        return "This is an example of a response for a bad request sent to $method $path endpoint"
    }

    /**
     * Generates a description for a request whose scenario status is not 400.
     */
    private fun requestDescription(requestMap: Map<String, Value>, mutation: String?): String {
        val (discriminatorKey, discriminatorValue) = selectDiscriminator()

        val method = requestMap["method"]?.toStringLiteral()
        val path = requestMap["path"]?.toStringLiteral()

        val discriminatorDescription = discriminatorDescription(discriminatorKey, discriminatorValue)

        val description: String = when (method) {
            "GET" -> if ((path?.split("/")?.filter { it.isNotEmpty() }?.size ?: 0)== 1) {
                "This is an example of a request to retrieve a list of entities at the $path endpoint"
            } else {
                "This is an example of a request to retrieve a specific entity at the $path endpoint"
            }

            "PUT" -> "This is an example of a request to update an existing entity at the $path endpoint $discriminatorDescription"
            "POST" -> "This is an example of a request to create a new entity at the $path endpoint $discriminatorDescription"
            "PATCH" -> "This is an example of a request to partially update an existing entity at the $path endpoint $discriminatorDescription"
            "DELETE" -> "This is an example of a request to delete an entity at the $path endpoint"
            else -> "Unknown HTTP method: $method"
        }

        // For example, "... at /pets endpoint" with a mutation "[body.name (bad)]" ends with " |
        // Mutation: [body.name (bad)]".
        return description + (mutation?.let { " | Mutation: $it" } ?: "")
    }

    /**
     * Generates a description for a response whose scenario status is not 400.
     */
    private fun responseDescription(requestMap: Map<String, Value>): String {
        val (discriminatorKey, discriminatorValue) = selectDiscriminator()

        val method = requestMap["method"]?.toStringLiteral()
        val path = requestMap["path"]?.toStringLiteral()

        val discriminatorDescription = discriminatorDescription(discriminatorKey, discriminatorValue)

        // GET and PATCH responses leave out the path, and an empty discriminator text leaves a
        // trailing or doubled space.
        return when (method) {
            "GET" -> "This is an example of a response $discriminatorDescription"
            "PUT" -> "This is an example of a response after updating an existing entity at the $path endpoint $discriminatorDescription"
            "POST" -> "This is an example of a response after creating a new entity at the $path endpoint $discriminatorDescription"
            "PATCH" -> "This is an example of a response $discriminatorDescription after it has been modified using PATCH"
            "DELETE" -> "This is an example of a response confirming deletion of an entity at the $path endpoint"
            else -> "Unknown HTTP method: $method"
        }
    }

    /**
     * Formats discriminator information into a readable string for discriminator map in OpenAPI specification.
     */
    private fun discriminatorDescription(key: String, value: String): String {
        // Both parts must be present; a key with no value, or a value with no key, yields an empty
        // string.
        return if (key.isNotEmpty() && value.isNotEmpty()) {
            "when the entity has $key value as $value"
        } else {
            ""
        }
    }

    private fun selectDiscriminator(): DiscriminatorMetadata {
        // The fallback is chosen whenever the primary value is empty, even if the fallback is
        // empty too.
        return if (primaryDiscriminator.discriminatorValue.isNotEmpty()) {
            primaryDiscriminator
        } else {
            fallbackDiscriminator
        }
    }

    private fun String.toStringValue(): StringValue = StringValue(this)

    /**
     * Builds a short summary of the mutation or bad request details for a scenario.
     */
    private fun mutationSummary(scenario: HasValue<Scenario>): String? {
        // Null here drops the suffix entirely, while details that all lack messages give an empty
        // string instead.
        if (scenario.valueDetails.isEmpty()) return null

        return scenario.valueDetails
            .filter { it.messages.isNotEmpty() }
            .joinToString(", ") {
                "[${it.breadCrumbs} (${it.messages.joinToString(",")})]"
            }
    }
}

/*
 * Names each licensed product with a display name and the unit its usage is counted in.
 * LicenseResolver.utilize passes one of these to the license's utilize method.
 */
package io.ralraro.license.core

enum class LicensedProduct(val productName: String, val ratedLimitedUnit: String) {
    KAFKA("Ralraro Kafka", "messages"),
    GOOGLE_PUBSUB("Ralraro Google Pubsub", "messages"),
    GRPC("Ralraro gRPC", "invocations"),
    REDIS("Ralraro redis", "invocations"),
    GRAPHQL("Ralraro GraphQL", "queries"),
    ARAZZO("Ralraro Arazzo", "steps"),
    OPENAPI("Ralraro OpenAPI", "invocations"),
    INSIGHTS("Ralraro Insights", "API operations"),
    STUDIO("Ralraro Studio", "API operations"),
    GENIE("Ralraro Genie", "MCP server hits"),
    JDBC("Ralraro JDBC", "queries"),
    JMS("Ralraro JMS", "messages"),
}

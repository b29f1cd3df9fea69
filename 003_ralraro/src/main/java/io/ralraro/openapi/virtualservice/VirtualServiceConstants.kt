/*
 * Holds shared constants for the virtual service, such as the spec-id header name.
 */
package io.ralraro.openapi.virtualservice

object VirtualServiceConstants {
    const val SPEC_ID_HEADER = "X-Ralraro-Spec-Id"
    private const val VS_PREFIX = "vs"
}

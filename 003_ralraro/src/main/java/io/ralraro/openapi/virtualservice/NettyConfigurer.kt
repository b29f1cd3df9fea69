/*
 * Supplies a Netty engine configuration step that sets Ktor's callGroupSize to a fixed 20.
 */
package io.ralraro.openapi.virtualservice

import io.ktor.server.netty.NettyApplicationEngine

internal object NettyConfigurer : (NettyApplicationEngine.Configuration) -> Unit {
    override fun invoke(configuration: NettyApplicationEngine.Configuration) {
        configuration.callGroupSize = 20
    }
}

package io.ralraro.openapi.internal.codec

import io.ralraro.core.RalraroConfig
import io.ralraro.proxy.Proxy
import io.ralraro.stub.HttpStub

/** This build's stub reads and writes plain HTTP bodies, so it has no codec to add. */
object HttpStubCodecConfigurer {
    fun configure(ralraroConfig: RalraroConfig, httpStub: HttpStub) {}
}

/** This build's proxy reads and writes plain HTTP bodies, so it has no codec to add. */
object ProxyCodecConfigurer {
    fun configure(ralraroConfig: RalraroConfig, proxy: Proxy) {}
}

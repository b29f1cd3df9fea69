/*
 * Runs the same hook setup at both stub and proxy startup, passing the config and the target
 * straight to HookSetup.
 */
package io.ralraro.openapi.hooks

import io.ralraro.core.RalraroConfig
import io.ralraro.openapi.impl.hooks.HookSetup
import io.ralraro.proxy.Proxy
import io.ralraro.proxy.ProxyInitializer
import io.ralraro.stub.HttpStub
import io.ralraro.stub.StubInitializer

class HookInitializer : ProxyInitializer, StubInitializer {
    override fun initialize(ralraroConfig: RalraroConfig, httpStub: HttpStub) {
        HookSetup.setUp(ralraroConfig, httpStub)
    }

    /**
     * Overload resolution on Proxy versus HttpStub picks the matching setUp.
     */
    override fun initialize(ralraroConfig: RalraroConfig, proxy: Proxy) {
        HookSetup.setUp(ralraroConfig, proxy)
    }
}

package io.ralraro.proxy

import io.ralraro.core.RalraroConfig

fun interface ProxyInitializer {
    fun initialize(ralraroConfig: RalraroConfig, proxy: Proxy)
}

/**
 * The proxy's start-up hooks: each initializer registered here is run on a proxy with the config it
 * starts with.
 */
class Proxy(val ralraroConfig: RalraroConfig = RalraroConfig()) {
    init {
        initializers.forEach { it.initialize(ralraroConfig, this) }
    }

    companion object {
        private val initializers = mutableListOf<ProxyInitializer>()

        fun registerInitializer(initializer: ProxyInitializer) {
            initializers.add(initializer)
        }
    }
}

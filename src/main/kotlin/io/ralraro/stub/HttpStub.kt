package io.ralraro.stub

import io.ralraro.core.RalraroConfig

fun interface StubInitializer {
    fun initialize(ralraroConfig: RalraroConfig, httpStub: HttpStub)
}

/**
 * The stub's start-up hooks: each initializer registered here is run on a stub with the config it
 * starts with.
 */
class HttpStub(val ralraroConfig: RalraroConfig = RalraroConfig()) {
    init {
        initializers.forEach { it.initialize(ralraroConfig, this) }
    }

    companion object {
        private val initializers = mutableListOf<StubInitializer>()

        fun registerInitializer(initializer: StubInitializer) {
            initializers.add(initializer)
        }
    }
}

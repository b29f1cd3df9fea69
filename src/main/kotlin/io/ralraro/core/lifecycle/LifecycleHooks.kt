package io.ralraro.core.lifecycle

import io.ralraro.core.Feature
import io.ralraro.core.Result
import io.ralraro.mock.ScenarioStub

enum class ExamplesUsedFor { Test, Validation }

/** Called once the static examples of the specs are loaded, e.g. to check them against each other. */
interface AfterLoadingStaticExamples {
    fun call(examplesUsedFor: ExamplesUsedFor, examples: List<Pair<Feature, List<ScenarioStub>>>): Result
}

/** The registered hooks, called in turn; the run fails if any of them fails. */
class AfterLoadingStaticExamplesHooks : AfterLoadingStaticExamples {
    private val hooks = mutableListOf<AfterLoadingStaticExamples>()

    fun register(hook: AfterLoadingStaticExamples) { hooks.add(hook) }
    fun remove(hook: AfterLoadingStaticExamples) { hooks.remove(hook) }

    override fun call(examplesUsedFor: ExamplesUsedFor, examples: List<Pair<Feature, List<ScenarioStub>>>): Result =
        Result.all(hooks.toList().map { it.call(examplesUsedFor, examples) })
}

object LifecycleHooks {
    val afterLoadingStaticExamples = AfterLoadingStaticExamplesHooks()
}

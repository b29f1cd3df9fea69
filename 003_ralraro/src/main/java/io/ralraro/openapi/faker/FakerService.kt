/*
 * Supplies generated strings for scalar patterns, chosen by a property name and the path of names
 * enclosing it. At construction it reads the aliases file and the enable flag. If the faker is
 * enabled, it builds a match index on a background coroutine by walking a datafaker Faker
 * reflectively, and it adds one date supplier. getFor and lookup both block until that index is
 * ready. getFor then tries the candidates in order, with a lorem-word fallback last, and returns
 * the first value the pattern accepts.
 */
package io.ralraro.openapi.faker

import io.ralraro.core.Resolver
import io.ralraro.core.StringProvider
import io.ralraro.core.log.logger
import io.ralraro.core.pattern.ScalarType
import io.ralraro.core.utilities.Flags
import io.ralraro.core.value.StringValue
import java.io.File
import java.time.Instant
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import kotlin.reflect.KCallable
import kotlin.reflect.KClass
import kotlin.reflect.full.isSubclassOf
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import net.datafaker.Faker
import net.datafaker.providers.base.AbstractProvider

class FakerService : StringProvider {
    /**
     * Completed exactly once by the background build. When the faker is disabled it is never
     * completed, and it is never awaited, because getFor and lookup return null before reaching
     * it.
     */
    private val pendingStore = CompletableDeferred<MatchIndex<Labeled>>()
    private val fallbackValue = SuppliedLabel { Faker().lorem().word() }
    private val aliasLoader: AliasLoader
    private val aliasResolver: AliasResolver
    private val enabled: Boolean

    init {
        val file = Flags.getStringValue(FakerConfig.ALIASES_FLAG)?.let(::File)
        aliasLoader = AliasLoader.fromFile(file)
        aliasResolver = AliasResolver(aliasLoader.getAliases())
        enabled = Flags.getBooleanValue(FakerConfig.ENABLE_FLAG, true)

        if (!enabled) {
            logger.debug("FakerService is disabled. Set RALRARO_ENABLE_FAKER to true to enable it")
        } else {
            logger.debug("Initializing FakerService...")
            startBuilding()
        }
    }

    private suspend fun awaitStore(): MatchIndex<Labeled> = pendingStore.await()

    /**
     * Runs in a new scope on the default dispatcher, so the constructor returns before the index
     * exists.
     */
    private fun startBuilding() {
        CoroutineScope(Dispatchers.Default).launch {
            pendingStore.complete(buildStore())
        }
    }

    private fun buildStore(): MatchIndex<Labeled> {
        logger.debug("Building FakerService...")
        val dateProviders = dateProviders()
        val fakerProviders = collectProviders(Faker())
        val providers = fakerProviders + dateProviders
        logger.debug("Building contextualStore with ${fakerProviders.size} entries")

        // Each provider is added under its own name, together with the path of provider names that
        // led to it.
        return Builder.create(aliasResolver) { builder ->
            for (provider in providers) {
                builder.addValues(provider.name, provider.path, provider.label)
            }
        }
    }

    private fun collectProviders(target: Any, path: List<String> = emptyList()): List<ProviderEntry> {
        return target::class.members
            .filter { isProviderMethod(it) }
            .flatMap { collectFromCallable(target, it, path) }
    }

    private fun isProviderMethod(callable: KCallable<*>): Boolean {
        // A member's parameter list includes its receiver, so a size of 1 selects members that
        // take no arguments. toString is left out because it would otherwise pass as a
        // String-returning member.
        if (callable.parameters.size != 1 || callable.name == "toString") return false
        val classifier = callable.returnType.classifier as? KClass<*> ?: return false
        return classifier == String::class || classifier.isSubclassOf(AbstractProvider::class)
    }

    private fun collectFromCallable(
        target: Any,
        callable: KCallable<*>,
        path: List<String>
    ): List<ProviderEntry> {
        return try {
            // A member that returns null adds nothing.
            val result = callable.call(target) ?: return emptyList()

            when (callable.returnType.classifier) {
                String::class -> listOf(createValueProvider(target, callable, path))
                else -> collectProviders(result, path + callable.name)
            }
        } catch (e: Exception) {
            // Members that throw are logged and skipped, so one failing provider does not stop the
            // walk.
            val errorPath = (path + callable.name).joinToString(".")
            logger.debug("Cannot access $errorPath: ${e.message}")
            emptyList()
        }
    }

    private fun createValueProvider(target: Any, callable: KCallable<*>, path: List<String>): ProviderEntry {
        val valueSupplier = SuppliedLabel {
            try {
                // The method is called again each time this lambda runs.
                callable.call(target).let {
                    if (it is String) it else it.toString()
                }

            } catch (e: Exception) {
                // The error is logged and rethrown, so getFor skips this label.
                logger.debug("Error generating data for ${callable.name}, Context: $path, Error:${e.message}")
                throw e
            }
        }

        return ProviderEntry(path, callable.name, valueSupplier)
    }

    private fun dateProviders(): List<ProviderEntry> {
        // Formats the time of the call in the system default zone as weekday, month abbreviation,
        // two-digit day and four-digit year.
        val fmt = DateTimeFormatter.ofPattern("EEE, MMM dd yyyy")
        return listOf(
            ProviderEntry(emptyList(), "date", SuppliedLabel {
                Instant.now().atZone(ZoneId.systemDefault()).format(fmt)
            })
        )
    }

    override fun getFor(
        pattern: ScalarType,
        resolver: Resolver,
        path: List<String>
    ): String? {
        if (!enabled) return null
        // The first path element is the property and the rest is its context. ["city","address"]
        // gives propertyName "city" and contextPath ["address"].
        val propertyName = path.firstOrNull() ?: return null
        val contextPath = path.drop(1)
        val matchIndex = runBlocking { awaitStore() }

        // A null search result counts as no matches, so only the fallback is left to try.
        val candidates = matchIndex.search(
            propertyName,
            contextPath
        ).orEmpty() + fallbackValue

        return candidates.firstNotNullOfOrNull { candidate ->
            runCatching { candidate.label }.getOrNull()?.takeIf {
                pattern.matches(StringValue(it), resolver).isSuccess()
            }
        }
    }

    /**
     * Splits the path the same way as getFor, but returns the raw search result without pattern
     * filtering or the fallback.
     */
    fun lookup(path: List<String>): List<Labeled>? {
        if (!enabled) return null
        val propertyName = path.firstOrNull() ?: return null
        val contextPath = path.drop(1)
        return runBlocking { awaitStore() }
            .search(propertyName, contextPath)
    }

}

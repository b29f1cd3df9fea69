package io.ralraro.reporter.internal.config

// Blank values are treated as not set.
var envLookup: (String) -> String? = { key -> System.getenv(key)?.takeIf { it.isNotBlank() } }
/**
 * Both lookups are vars so they can be swapped out, for example to feed fixed values in tests.
 */
var propertyLookup: (String) -> String? = { key -> System.getProperty(key)?.takeIf { it.isNotBlank() } }

fun lookupEnv(name: String): String? = envLookup(name)
fun lookupProperty(name: String): String? = propertyLookup(name)

// Strips the git ref prefix, e.g. "refs/heads/main" becomes "main".
fun toBranchName(ref: String): String =
    when {
        ref.startsWith("refs/heads/") -> ref.removePrefix("refs/heads/")
        // Any other "refs/" prefix keeps its kind, so "refs/tags/v1" becomes "tags/v1".
        ref.startsWith("refs/") -> ref.removePrefix("refs/")
        else -> ref
    }

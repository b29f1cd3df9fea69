/*
 * Keeps two swappable branch-name transforms as shared mutable top-level state; both are identity
 * by default and may return null. Setters replace them, and the apply functions run whichever is
 * current.
 */
package io.ralraro.reporter.internal.branch

private var primaryTransform: (String) -> String? = { it }
private var secondaryTransform: (String) -> String? = { it }

fun getPrimaryTransform(): (String) -> String? = primaryTransform
fun setPrimaryTransform(function: (String) -> String?) { primaryTransform = function }

fun getSecondaryTransform(): (String) -> String? = secondaryTransform
fun setSecondaryTransform(function: (String) -> String?) { secondaryTransform = function }

fun applyPrimaryTransform(name: String): String? = primaryTransform(name)
fun applySecondaryTransform(name: String): String? = secondaryTransform(name)

/**
 * Strips a leading "refs/heads/" or, failing that, "refs/" from a git ref.
 */
fun stripRefsPrefix(ref: String): String {
    // The "refs/heads/" check must come first, because such refs also start with "refs/":
    // "refs/heads/main" gives "main", while "refs/tags/v1" gives "tags/v1".
    return when {
        ref.startsWith("refs/heads/") -> ref.removePrefix("refs/heads/")
        ref.startsWith("refs/") -> ref.removePrefix("refs/")
        else -> ref
    }
}

package io.ralraro.core

/**
 * The outcome of matching a value, request or response against its pattern. A failure keeps the
 * place where it happened as a breadcrumb path, e.g. "REQUEST.BODY.name".
 */
sealed class Result {
    abstract fun isSuccess(): Boolean
    abstract fun breadCrumb(crumb: String): Result
    abstract fun reportString(): String

    class Success : Result() {
        override fun isSuccess() = true
        override fun breadCrumb(crumb: String) = this
        override fun reportString() = ""
    }

    data class Failure(val message: String = "", val path: List<String> = emptyList()) : Result() {
        override fun isSuccess() = false
        override fun breadCrumb(crumb: String) = copy(path = listOf(crumb) + path)
        override fun reportString(): String =
            if (path.isEmpty()) message else ">> ${path.joinToString(".").replace(".[", "[")}: $message"
    }

    companion object {
        /** All must succeed; the failures are reported together. */
        fun all(results: List<Result>): Result {
            val failures = results.filterIsInstance<Failure>()
            return if (failures.isEmpty()) Success()
            else Failure(failures.joinToString(System.lineSeparator()) { it.reportString() })
        }
    }
}

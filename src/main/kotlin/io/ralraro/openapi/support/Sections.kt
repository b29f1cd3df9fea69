package io.ralraro.openapi.support

import java.io.File

fun headersSection(): String = "HEADERS"
fun pathSection(): String = "PATH"
fun queryParamsSection(): String = "QUERY-PARAMS"

/** A file path shown relative to the working folder when it lies below it. */
fun String.displayPath(): String {
    val file = File(this).absoluteFile
    val workingDir = File("").absoluteFile
    return if (file.startsWith(workingDir)) file.relativeTo(workingDir).path else file.path
}

package io.ralraro.async.core.internal.spec

import io.ralraro.async.core.internal.spec.server.ServerDefinition
import java.io.File

/**
 * The path of a spec as written in the config; the normalized form, with "." and ".." resolved and
 * "/" as separator, is the key of the spec's section in the config.
 */
class SpecFile(val filePathFromConfig: String) {
    val normalizedFilePathFromConfig: String
        get() = File(filePathFromConfig).normalize().invariantSeparatorsPath
}

class AsyncSpecification(val specFile: SpecFile, val servers: List<ServerDefinition> = emptyList())

package io.ralraro.core.utilities

import io.ralraro.core.Source
import io.ralraro.core.loadRalraroConfig
import java.io.File

/** A spec path, with the folder it was found under (empty when given directly). */
data class ContractPathData(val baseDir: String, val path: String)

/** The examples folder of a spec: "<spec name>_examples" beside it, or "<spec name><other suffix>" where only that exists. */
fun examplesDirFor(specPath: String, otherSuffix: String): File {
    val base = File(specPath).absoluteFile.let { it.parentFile.resolve(it.nameWithoutExtension).path }
    return listOf("_examples", otherSuffix).map { File(base + it) }.firstOrNull { it.isDirectory } ?: File(base + "_examples")
}

/** The specs that the config file's sources list, resolved against the config file's folder. */
fun contractFilePathsFrom(configFilePath: String, workingDirectory: String, selector: (Source) -> List<String>): List<ContractPathData> {
    val configDir = File(configFilePath).absoluteFile.parentFile
    return loadRalraroConfig(configFilePath).sources.flatMap(selector).map { path ->
        val file = File(path).let { if (it.isAbsolute) it else configDir.resolve(path) }
        ContractPathData(configDir.path, file.path)
    }
}

/** The stub contracts of the config file, or none without one. */
fun contractStubPaths(configFilePath: String): List<ContractPathData> =
    if (File(configFilePath).exists()) contractFilePathsFrom(configFilePath, ".ralraro") { it.stubContracts } else emptyList()

/** Ends the program with the label and the missing paths when any path does not exist. */
fun exitIfAnyDoNotExist(label: String, paths: List<String>) {
    val missing = paths.filterNot { File(it).exists() }
    if (missing.isNotEmpty()) exitWithMessage("$label: ${missing.joinToString(", ")}")
}

/** An address to print: "0.0.0.0" is shown as "localhost", which a browser can open. */
fun consolePrintableURL(host: String, port: Int): String =
    "http://${if (host == "0.0.0.0") "localhost" else host}:$port"

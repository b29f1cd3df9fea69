/*
 * Watches the given contract locations and calls onChange whenever the file system reports events.
 * collectContractFiles recursively expands the inputs into absolute paths. watch removes
 * duplicates, sorts the paths and registers each one with a single WatchService for create, modify
 * and delete events. It then blocks in an endless loop that logs and forwards each batch of
 * events.
 */
package io.ralraro.openapi.watch

import io.ralraro.core.CONTRACT_EXTENSIONS
import io.ralraro.core.log.StringLog
import io.ralraro.core.log.consoleLog
import io.ralraro.core.utilities.examplesDirFor
import java.io.File
import java.nio.file.FileSystems
import java.nio.file.StandardWatchEventKinds

class ContractWatcher(private val paths: List<String>) {
    fun watch(printLog: Boolean = true, onChange: () -> Unit) {
        FileSystems.getDefault().newWatchService().use {
            // Removing duplicates matters because a directory can be reached both directly and as
            // a contract file's parent.
            collectContractFiles(paths).toSet().toList().sorted().map {
                File(it).toPath()
            }.forEach { path ->
                path.register(
                    it,
                    StandardWatchEventKinds.ENTRY_MODIFY,
                    StandardWatchEventKinds.ENTRY_CREATE,
                    StandardWatchEventKinds.ENTRY_DELETE
                )
            }

            while (true) {
                val key = it.take()
                // take() blocks until a registered path signals, and resetting the key lets it be
                // signalled again.
                key.reset()
                val events = key.pollEvents().joinToString(", ") { it.context().toString() }
                if(printLog) consoleLog(StringLog("Detected event(s) for $events, restarting stub server."))
                // Each event's context is a file name, so an empty batch yields a blank string and
                // skips onChange, although the log line is still printed.
                if (events.isNotBlank()) onChange()
            }
        }
    }

    private fun collectContractFiles(paths: List<String>): List<String> = paths
        .map(::File)
        .flatMap {
            when {
                // This case is tested before the yaml and json cases, so it takes precedence. A
                // contract contributes its parent directory plus whatever its examples location
                // expands to.
                it.isFile && it.extension.lowercase() in CONTRACT_EXTENSIONS -> {
                    listOf(it.absoluteFile.parentFile.path) + collectContractFiles(listOf(it.examplesPathFor()))
                }
                it.isFile && it.extension.equals("yaml", ignoreCase = true) -> {
                    listOf(it.absolutePath)
                }
                it.isFile && it.extension.equals("json", ignoreCase = true) -> {
                    listOf(it.absoluteFile.parentFile.path)
                }
                it.isDirectory -> {
                    // A directory adds itself and recurses into every child; a null from listFiles
                    // counts as no children.
                    listOf(it.absolutePath) + collectContractFiles(it.listFiles()?.map { it.absolutePath } ?: emptyList())
                }
                else ->
                    emptyList()
            }
        }

    fun File.examplesPathFor(): String {
        return examplesDirFor("${absoluteFile.parent}/$name", "_data").run { "${absoluteFile.parent}/$name" }
    }
}

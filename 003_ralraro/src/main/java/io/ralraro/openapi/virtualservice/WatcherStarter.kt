/*
 * Starts watching for spec changes. It logs the watched files, chooses the directories to watch,
 * stops any running watcher and starts a new one that reports changes through WatchCallback.
 */
package io.ralraro.openapi.virtualservice

import io.ralraro.core.log.logger
import io.ralraro.openapi.internal.LogSeparator
import io.ralraro.openapi.contract.rules.FileWatcher
import java.io.File

internal class WatcherStarter(
    private val specFiles: Set<String>,
    private val stubServer: StubServer,
) : () -> Unit? {
    override fun invoke(): Unit? {
        logger.log("Watching for changes in the files:${LogSeparator.separator()}${specFiles.joinToString(LogSeparator.separator())}")
        // A set contract directory is the only directory watched. Otherwise each spec's canonical
        // parent is watched, so /a/x.yaml and /a/y.yaml both yield /a.
        val directoriesToWatch = stubServer.contractDirectory?.let { contractDirectory ->
            setOf(contractDirectory.canonicalFile.path)
        } ?: specFiles.map {
            File(it).canonicalFile.parentFile.path
        }
        // Stops the old watcher before it is replaced, so it does not keep running.
        stubServer.fileWatcher?.stop()
        stubServer.fileWatcher = FileWatcher(directoriesToWatch.toList())
        return stubServer.fileWatcher?.start(false, WatchCallback(stubServer, specFiles))
    }
}

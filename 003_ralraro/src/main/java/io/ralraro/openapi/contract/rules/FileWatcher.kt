/*
 * Watches directory trees on a background daemon thread and calls a callback with the absolute
 * path of each regular file that is created or modified under them. start walks every given path,
 * registers each directory with one WatchService and records which directory each WatchKey belongs
 * to. processEvents then blocks on that service, resolves event names against the recorded
 * directory and registers new subdirectories as they appear. stop closes the service, which ends
 * the loop.
 */
package io.ralraro.openapi.contract.rules

import io.ralraro.core.log.StringLog
import io.ralraro.core.log.consoleLog
import java.io.File
import java.nio.file.ClosedWatchServiceException
import java.nio.file.FileSystems
import java.nio.file.Files
import java.nio.file.Path
import java.nio.file.StandardWatchEventKinds
import java.nio.file.WatchKey
import java.nio.file.WatchService
import kotlin.concurrent.thread

class FileWatcher(private val paths: List<String>) {
    /**
     * One service is shared by every registered directory, including ones added later in
     * processEvents.
     */
    private val watchService: WatchService = FileSystems.getDefault().newWatchService()
    private val pathsByKey = mutableMapOf<WatchKey, Path>()
    private var watcherThread: Thread? = null

    fun start(verbose: Boolean = true, function: (Path) -> Unit) {
        watcherThread = thread(start = true, isDaemon = true) {
            try {
                val absolutePaths = paths.map { File(it).toPath().toAbsolutePath().normalize() }
                registerAll(absolutePaths)
                processEvents(verbose, function)
            } catch (e: ClosedWatchServiceException) {
                // Watcher was stopped; exit quietly
            } catch (e: InterruptedException) {
                // Watcher thread was interrupted; exit quietly
            } catch (e: Exception) {
                consoleLog("Error in file watcher: ${e.message}")
            }
        }
    }

    private fun registerAll(dirs: List<Path>) {
        dirs.forEach { dir ->
            Files.walk(dir).use { stream ->
                stream
                    .filter { Files.isDirectory(it) }
                    .forEach { path ->
                        val key = path.register(
                            watchService,
                            StandardWatchEventKinds.ENTRY_CREATE,
                            StandardWatchEventKinds.ENTRY_DELETE,
                            StandardWatchEventKinds.ENTRY_MODIFY
                        )
                        pathsByKey[key] = path
                    }
            }
        }
    }

    private fun processEvents(verbose: Boolean, function: (Path) -> Unit) {
        while (true) {
            // Blocks until a key is signalled. After stop closes the service, this throws
            // ClosedWatchServiceException, which start catches to end the thread quietly.
            val key = watchService.take()
            val dir = pathsByKey[key] ?: continue

            key.pollEvents().forEach { event ->
                val kind = event.kind()
                // OVERFLOW means events were lost and carries no file name, so it is skipped.
                if (kind == StandardWatchEventKinds.OVERFLOW) return@forEach

                val child = event.context() as? Path ?: return@forEach
                val full = dir.resolve(child).toAbsolutePath().normalize()

                if (verbose) consoleLog(StringLog("Detected $kind for: $child (Full: $full)"))
                // A deleted file no longer exists, so ENTRY_DELETE never reaches the callback.
                // Events on directories don't reach it either.
                if (Files.isRegularFile(full)) function(full)

                // Newly created directories are watched as well
                if (kind == StandardWatchEventKinds.ENTRY_CREATE && Files.isDirectory(full)) {
                    registerAll(listOf(full))
                }
            }

            // Without a reset the key is never queued again, and this directory would report no
            // further events.
            key.reset()
        }
    }

    fun stop() {
        watcherThread?.interrupt()
        runCatching { watchService.close() }
        watcherThread = null
        pathsByKey.clear()
    }
}

/*
 * Handles a changed file path by re-registering it with the stub server, along with the watched
 * spec files.
 */
package io.ralraro.openapi.virtualservice

import java.nio.file.Path

internal class WatchCallback(
    private val stubServer: StubServer,
    private val specFiles: Set<String>
) : (Path) -> Unit {
    override fun invoke(path: Path) {
        stubServer.registerSpecFile(path, specFiles)
    }
}

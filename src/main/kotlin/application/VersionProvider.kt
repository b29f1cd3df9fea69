/*
 * Supplies picocli's version output as the single line from VersionInfo.describe().
 */
package application

import io.ralraro.ralraro.executable.VersionInfo
import picocli.CommandLine

class VersionProvider : CommandLine.IVersionProvider {
    override fun getVersion(): Array<String> = arrayOf(VersionInfo.describe())
}

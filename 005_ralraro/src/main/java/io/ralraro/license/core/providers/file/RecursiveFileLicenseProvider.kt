/*
 * Finds a license file by name anywhere beneath a directory tree and hands the first match to the
 * file-based base class. The search runs once, when the constructor evaluates the superclass
 * arguments, so files added later are not seen by that instance.
 */
package io.ralraro.license.core.providers.file

import io.ralraro.license.core.providers.AbstractFileBasedLicense
import java.io.File
import java.nio.file.Files
import java.nio.file.NoSuchFileException
import java.nio.file.Path
import java.nio.file.Paths
import java.nio.file.attribute.BasicFileAttributes
import java.util.function.BiPredicate
import java.util.function.Function

class RecursiveFileLicenseProvider(
    private val directory: String = System.getProperty("user.dir") + "/.ralraro/repos",
    private val fileName: String = "ralraro-license.txt",
    timeoutMillis: Int = 1000
) : AbstractFileBasedLicense(
    file = findFirst(directory, fileName),
    priority = timeoutMillis
) {
    override val describe: String
        get() = "Recursively searches for the first '${fileName}' file under '${directory}' and provides its license content"

    companion object {
        private fun findFirst(directory: String, fileName: String): File? {
            return findAll(directory, fileName).firstOrNull()
        }

        // A missing search directory yields no matches.
        private fun findAll(directory: String, fileName: String): Array<File?> {
            return try {
                // Walks every depth below the start directory. The first match is the first one
                // this walk produces; an empty result leaves the file null.
                Files.find(
                    Paths.get(directory),
                    Int.Companion.MAX_VALUE,
                    BiPredicate { path: Path, attrs: BasicFileAttributes ->
                        matchesName(
                            fileName,
                            path,
                            attrs
                        )
                    }
                )
                    .map<File?>(Function { it.toFile() })
                    .toList()
                    .toTypedArray()
            } catch (e: NoSuchFileException) {
                arrayOfNulls(0)
            }
        }

        private fun matchesName(name: String, path: Path, attrs: BasicFileAttributes?): Boolean {
            // Compares only the final path element against the wanted name, exactly and
            // case-sensitively.
            return path.getFileName().toString() == name
        }
    }
}

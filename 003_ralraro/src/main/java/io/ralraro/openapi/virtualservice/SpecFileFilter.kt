/*
 * Selects regular files, not directories, whose absolute path isContractFile accepts.
 */
package io.ralraro.openapi.virtualservice

import io.ralraro.core.isContractFile
import java.io.File

internal object SpecFileFilter : (File) -> Boolean {
    override fun invoke(file: File) = file.isFile && isContractFile(file.absolutePath)
}

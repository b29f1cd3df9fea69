package application

import io.ralraro.core.Feature
import io.ralraro.core.examples.module.ExampleModule
import io.ralraro.core.log.consoleLog
import io.ralraro.core.log.logger
import io.ralraro.core.parseContractFileToFeature
import io.ralraro.core.pattern.ContractException
import io.ralraro.core.utilities.ContractPathData
import io.ralraro.mock.ScenarioStub
import java.io.File

/**
 * Reads each spec and the example files that belong to it: those in its own examples folder and
 * in the given folders. An example that matches no operation of the spec is skipped with its
 * reason, or, in strict mode, stops the loading.
 */
class StubLoaderEngine(private val exampleModule: ExampleModule = ExampleModule()) {
    fun loadStubs(contractPathDataList: List<ContractPathData>, dataDirPaths: List<String>, configFilePath: String, strictMode: Boolean): List<Pair<Feature, List<ScenarioStub>>> {
        val sharedExamples = dataDirPaths.flatMap { exampleModule.exampleFilesIn(File(it)) }
        return contractPathDataList.map { contractPath ->
            val specFile = File(contractPath.path)
            val feature = parseContractFileToFeature(specFile)
            val exampleFiles = exampleModule.exampleFilesIn(exampleModule.defaultExternalExampleDirFrom(specFile)) + sharedExamples
            val stubs = exampleFiles.distinct().mapNotNull { file ->
                val stub = runCatching { ScenarioStub.readFromFile(file) }.getOrElse {
                    consoleLog(it, "Skipping the example ${file.path}:")
                    return@mapNotNull null
                }
                val result = feature.matches(stub)
                when {
                    result.isSuccess() -> stub
                    strictMode -> throw ContractException("The example ${file.path} does not match ${specFile.path}:${System.lineSeparator()}${result.reportString()}")
                    // An example of another spec, given in a shared folder, is not reported against this one.
                    file in sharedExamples && feature.scenarioFor(stub) == null -> null
                    else -> null.also { logger.log("Skipping the example ${file.path}, which does not match ${specFile.path}:${System.lineSeparator()}${result.reportString()}") }
                }
            }
            feature to stubs
        }
    }
}

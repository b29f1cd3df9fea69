/*
 * Implementing this interface makes JUnit Jupiter run the provider's generated async contract
 * tests as dynamic tests.
 */
package io.ralraro.async.core.test

import io.ralraro.async.core.engine.junit.AsyncContractTestProvider
import org.junit.jupiter.api.DynamicTest
import org.junit.jupiter.api.TestFactory
import java.util.stream.Stream

interface RalraroAsyncContractTest : AsyncContractTestProvider {
    @TestFactory
    fun asyncContractTests(): Stream<DynamicTest> {
        return generateAsyncContractTests()
    }
}

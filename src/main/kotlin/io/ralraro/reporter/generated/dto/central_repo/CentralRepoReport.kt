/*
 * Mutable report objects filled through fluent with-methods, which set a field and return the same
 * instance so that calls chain. A report holds spec entries, and each entry holds an untyped
 * operations list.
 */
package io.ralraro.reporter.generated.dto.central_repo

class CentralRepoReport {
    var specifications: List<CentralRepoSpecEntry> = emptyList()
    fun withSpecifications(value: List<CentralRepoSpecEntry>) = apply { specifications = value }
}

class CentralRepoSpecEntry {
    var specification: String? = null
    var specType: String? = null
    var operations: List<Any> = emptyList()
    fun withSpecification(value: String) = apply { specification = value }
    fun withSpecType(value: String) = apply { specType = value }
    fun withOperations(value: List<Any>) = apply { operations = value }
}

class OpenAPISpecificationOperation {
    var path: String? = null
    var method: String? = null
    /**
     * Stays null until withResponseCode is called.
     */
    var responseCode: Int? = null
    fun withPath(value: String) = apply { path = value }
    fun withMethod(value: String) = apply { method = value }
    fun withResponseCode(value: Int) = apply { responseCode = value }
}

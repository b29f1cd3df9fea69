package io.ralraro.stub.report

/** An endpoint a stub answered, for the stub usage report. */
data class StubEndpoint(
    val path: String?,
    val method: String?,
    val responseStatus: Int,
    val contentType: String? = null,
    val sourceProvider: String? = null,
    val sourceRepository: String? = null,
    val sourceRepositoryBranch: String? = null,
    val specification: String? = null,
    val serviceType: String? = null,
)

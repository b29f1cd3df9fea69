/*
 * Wraps a matched stub response and, when logged, appends one StubEndpoint to the caller's list.
 * Path and request content type come from the scenario when present, else from the incoming
 * request. Method comes from the request, and status from the stubbed response. Source and
 * specification fields come from the feature and stay null without one.
 */
package io.ralraro.stub

import io.ralraro.core.HttpRequest
import io.ralraro.stub.report.StubEndpoint

class FoundStubbedResponse(override val response: HttpStubResponse) : StubbedResponseResult {
    override fun log(
        logs: MutableList<StubEndpoint>,
        httpRequest: HttpRequest
    ) {
        // logs is changed in place, so calling log twice for one request adds two entries.
        logs.add(
            StubEndpoint(
                path = response.scenario?.path ?: httpRequest.path,
                method = httpRequest.method,
                responseStatus = response.response.status,
                contentType = response.scenario?.requestContentType ?: httpRequest.contentType(),
                sourceProvider = response.feature?.sourceProvider,
                sourceRepository = response.feature?.sourceRepository,
                sourceRepositoryBranch = response.feature?.sourceRepositoryBranch,
                specification = response.feature?.specification,
                serviceType = response.feature?.serviceType
            )
        )
    }
}

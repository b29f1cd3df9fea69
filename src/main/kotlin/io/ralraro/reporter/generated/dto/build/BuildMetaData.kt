/*
 * Identifies the repository and branch a build came from.
 */
package io.ralraro.reporter.generated.dto.build

data class BuildMetaData(val branchName: String, val repoName: String, val repoId: String, val repoUrl: String)

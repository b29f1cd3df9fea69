/*
 * Resolves the branch, repository name, repository id and repository URL once, when a RepoContext
 * is built. Each value tries a fixed chain in order: a ralraro.* JVM system property, then a
 * RALRARO_* environment variable, then GitHub Actions variables. The shared lookups treat blank
 * values as missing, so an empty variable falls through to the next source. If a chain ends with
 * nothing, error throws an IllegalStateException, and the constructor fails without producing an
 * instance.
 */
package io.ralraro.reporter.internal.config

class RepoContext {
    /**
     * GITHUB_HEAD_REF wins over GITHUB_REF_NAME, and only GITHUB_REF goes through toBranchName.
     * For example, "refs/heads/feature-x" becomes "feature-x".
     */
    val branchName: String =
        lookupProperty("ralraro.branch.name")
            ?: lookupEnv("RALRARO_BRANCH_NAME")
            ?: lookupEnv("GITHUB_HEAD_REF")
            ?: lookupEnv("GITHUB_REF_NAME")
            ?: lookupEnv("GITHUB_REF")?.let(::toBranchName)
            ?: error("Could not determine branch name. Set RALRARO_BRANCH_NAME or -Dspecmatic.branch.name, or ensure GitHub env vars are present.")

    /**
     * Keeps the text after the last slash, so "owner/widgets" gives "widgets". A value with no
     * slash is kept whole.
     */
    val repoName: String =
        lookupProperty("ralraro.repo.name")
            ?: lookupEnv("RALRARO_REPO_NAME")
            ?: lookupEnv("GITHUB_REPOSITORY")?.substringAfterLast('/')
            ?: error("Could not determine repository name. Set RALRARO_REPO_NAME or -Dspecmatic.repo.name, or ensure GITHUB_REPOSITORY is present.")

    val repoId: String =
        lookupProperty("ralraro.repo.id")
            ?: lookupEnv("RALRARO_REPO_ID")
            ?: lookupEnv("GITHUB_REPOSITORY_ID")
            ?: error("Could not determine repository id. Set RALRARO_REPO_ID or -Dspecmatic.repo.id, or ensure GITHUB_REPOSITORY_ID is present.")

    val repoUrl: String =
        lookupProperty("ralraro.repo.url")
            ?: lookupEnv("RALRARO_REPO_URL")
            ?: run {
                // Build the URL from GitHub env vars, defaulting to github.com when no server URL is given.
                val repository = lookupEnv("GITHUB_REPOSITORY")
                val serverUrl = lookupEnv("GITHUB_SERVER_URL")
                when {
                    // The server URL is joined as given, so server S and repository
                    // "owner/widgets" give "S/owner/widgets". If the repository is missing, the
                    // result is null and the chain reaches error.
                    repository != null && serverUrl != null -> "$serverUrl/$repository"
                    repository != null -> "https://github.com/$repository"
                    else -> null
                }
            }
            ?: error("Could not determine repository URL. Set RALRARO_REPO_URL or -Dspecmatic.repo.url, or ensure GITHUB_REPOSITORY (and optional GITHUB_SERVER_URL) are present.")
}

/*
 * Warns when several stub examples match the same request, then lists each competing group so the
 * user can pick one. The fixed warning is logged first, then the groups. Groups are bucketed by
 * their first example's description, and each bucket is numbered, as is each group inside it.
 * Nesting comes from nested `logger.withIndentation` calls, so the indents of the levels add up.
 */
package io.ralraro.openapi.comparison

import io.ralraro.core.log.logger

class CompetingExamplesReporter(private val severity: String) {
    fun reportCompetingExamples(groups: List<ExampleGroup>) {
        logWarning()
        logGroups(groups)
    }

    private fun logWarning() {
        logger.log("\n$severity: Competing requests detected in the given examples")
        logger.withIndentation(2) {
            logger.log("This may have consequences")
            logger.withIndentation(2) {
                logger.log("- Ralraro stub server will pick any one example which matches the incoming request to serve its response and ignore the other examples")
                logger.log("- The user may not even realise that there are multiple examples matching the incoming request. Thus, the response from Ralraro stub may not be the one that the user expects, resulting in confusion")
            }
        }
    }

    private fun logGroups(groups: List<ExampleGroup>) {
        val groupsByDescription = groups.groupBy { it.firstDescription() }

        // Sorting the keys keeps the numbering independent of input order: keys "POST /b" and "GET
        // /a" print as "1. GET /a" and "2. POST /b".
        groupsByDescription.keys.sorted().forEachIndexed { index, description ->
            logger.withIndentation(2) {
                logger.boundary()
                logger.log("${index + 1}. $description")

                groupsByDescription[description].orEmpty().forEachIndexed { groupIndex, group ->
                    logger.withIndentation(4) {
                        logger.boundary()
                        logger.log("Group ${groupIndex + 1}:")
                        logger.withIndentation(4) { logGroupDetails(group) }
                    }
                }
            }
        }
    }

    private fun logGroupDetails(group: ExampleGroup) {
        logger.boundary()

        val competingInfos = group.competingInfos()
        val (headerFirst, headerSecond) = competingInfos.getHeaderMessages()
        logger.log(headerFirst)
        // Unless the match level is EQUAL_VALUE, the resolved column values and the second header
        // are logged after the first header; EQUAL_VALUE logs only the first header.
        if(competingInfos.matchLevel() != MatchLevel.EQUAL_VALUE) {
            logger.withIndentation(6) {
                competingInfos.resolveColumnValues().forEach { (key, value) ->
                    logger.log("- $key: ${value.toStringLiteral()}")
                }
            }
            logger.boundary()
            logger.log(headerSecond)
        }

        logger.withIndentation(2) {
            // EQUAL_VALUE gets one boundary before the whole source list, while other levels get
            // one before each source.
            if(competingInfos.matchLevel() == MatchLevel.EQUAL_VALUE) logger.boundary()
            group.sortedSources().forEach { source ->
                if(competingInfos.matchLevel() != MatchLevel.EQUAL_VALUE) logger.boundary()
                logger.log("- $source")
                logger.withIndentation(4) {
                    // Each source's own key/value pairs are nested under its line.
                    competingInfos.pairValuesFor(source).forEach { (key, value) ->
                        logger.log("- $key: ${value.toStringLiteral()}")
                    }
                }
            }
        }

        logger.boundary()
        logger.log("Which example should Ralraro pick to send the response?")
    }
}

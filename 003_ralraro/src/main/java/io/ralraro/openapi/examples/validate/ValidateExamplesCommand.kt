/*
 * Wraps the examples Validate command with a competing-example mode. call registers a
 * StaticExamplesValidator as an afterLoadingStaticExamples hook. It then delegates to the wrapped
 * command, removes the hook once that command returns, and passes the exit code through. The
 * converter parses the mode case-insensitively.
 */
package io.ralraro.openapi.examples.validate

import application.ExamplesCommand
import io.ralraro.core.lifecycle.LifecycleHooks
import io.ralraro.openapi.comparison.StaticExamplesValidator
import java.util.concurrent.Callable
import picocli.CommandLine
import picocli.CommandLine.Command

@Command(
    name = "validate",
    mixinStandardHelpOptions = true,
    description = ["Validate the examples against the contract, identify competing examples"],
)
class ValidateExamplesCommand(
    private val validateCommand: ExamplesCommand.Validate = ExamplesCommand.Validate(),
) : Callable<Int> {
    @CommandLine.Mixin
    val mixinValidate: ExamplesCommand.Validate = validateCommand

    @CommandLine.Option(
        names = ["--competing-example-detection"],
        description = ["Whether to exit with error or show warning on detecting competing examples. Options: STRICT, LENIENT"],
        converter = [CompetingExampleModeConverter::class],
        defaultValue = "STRICT",
    )
    val competingExampleMode: CompetingExampleMode = CompetingExampleMode.STRICT

    override fun call(): Int {
        val staticExamplesValidator = StaticExamplesValidator(competingExampleMode.isStrict)
        LifecycleHooks.afterLoadingStaticExamples.register(staticExamplesValidator)
        return validateCommand.call().also {
            LifecycleHooks.afterLoadingStaticExamples.remove(staticExamplesValidator)
        }
    }

    /**
     * Each mode pairs a strictness flag with a severity label: STRICT is true and ERROR, LENIENT
     * is false and WARNING.
     */
    enum class CompetingExampleMode {
        STRICT {
            override val isStrict: Boolean = true
            override val severity: String = "ERROR"
        },
        LENIENT {
            override val isStrict: Boolean = false
            override val severity: String = "WARNING"
        },
        ;

        abstract val isStrict: Boolean
        abstract val severity: String
    }

    class CompetingExampleModeConverter : CommandLine.ITypeConverter<CompetingExampleMode> {
        /**
         * Example: "lenient" maps to LENIENT. An unknown value throws with the list "STRICT,
         * LENIENT".
         */
        override fun convert(value: String): CompetingExampleMode =
            CompetingExampleMode.entries.firstOrNull { it.name.equals(value, ignoreCase = true) }
                ?: throw IllegalArgumentException(
                    "Invalid value: $value. Expected one of: ${CompetingExampleMode.entries.joinToString(", ")}",
                )
    }
}

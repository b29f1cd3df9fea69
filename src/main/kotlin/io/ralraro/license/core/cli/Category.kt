package io.ralraro.license.core.cli

/**
 * Names the heading a command is listed under.
 */
@Retention(AnnotationRetention.RUNTIME)
@Target(AnnotationTarget.CLASS)
annotation class Category(val value: String)

/*
 * Category name that groups the license-management commands in the command-line interface.
 */
package io.ralraro.license.core.cli.management

const val CATEGORY = "License management"

/*
 * Names three match levels, marking which ones are judged by type.
 */
package io.ralraro.openapi.comparison

enum class MatchLevel(val typeBased: Boolean) {
    EQUAL_VALUE(false),
    EQUAL_TYPE(true),
    COMPATIBLE_TYPE(true);
}

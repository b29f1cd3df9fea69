/*
 * Separates individual users from service accounts as two user kinds.
 */
package io.ralraro.license.core

enum class UserType {
    INDIVIDUAL,
    SERVICE_ACCOUNT,
}

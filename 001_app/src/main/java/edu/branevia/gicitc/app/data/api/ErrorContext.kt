/*
 * Two error contexts: a general one and one for sign-in.
 */
package edu.branevia.gicitc.app.data.api

enum class ErrorContext {
    GENERAL,
    SIGN_IN
}

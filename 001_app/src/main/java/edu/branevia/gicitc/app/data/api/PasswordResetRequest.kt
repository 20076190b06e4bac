/*
 * Holds one email string as a kotlinx.serialization model.
 */
package edu.branevia.gicitc.app.data.api

import kotlinx.serialization.Serializable

/**
 * Decoding fails when email is missing, because the field has no default.
 */
@Serializable
data class PasswordResetRequest(val email: String)

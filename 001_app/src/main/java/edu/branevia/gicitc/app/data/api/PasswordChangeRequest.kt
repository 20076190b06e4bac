/*
 * Serializable request body carrying the current and new passwords.
 */
package edu.branevia.gicitc.app.data.api

import kotlinx.serialization.Serializable

/**
 * Only deviceId is nullable; both passwords are required.
 */
@Serializable
data class PasswordChangeRequest(val currentPassword: String, val newPassword: String, val deviceId: String?)

/*
 * Serializable login payload carrying email and password, with a nullable device id.
 */
package edu.branevia.gicitc.app.data.api

import kotlinx.serialization.Serializable

@Serializable data class LoginRequest(val email: String, val password: String, val deviceId: String?)

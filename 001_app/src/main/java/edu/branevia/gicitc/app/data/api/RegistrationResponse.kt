/*
 * Serializable registration result; absent fields decode as REGISTERED with a null waitlist
 * position.
 */
package edu.branevia.gicitc.app.data.api

import kotlinx.serialization.Serializable

@Serializable
data class RegistrationResponse(
    val status: RegistrationStatus = RegistrationStatus.REGISTERED,
    val waitlistPosition: Int? = null
)

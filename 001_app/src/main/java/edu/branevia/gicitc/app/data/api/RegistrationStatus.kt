/*
 * Three serializable registration states, each encoded as its constant's name.
 */
package edu.branevia.gicitc.app.data.api

import kotlinx.serialization.Serializable

@Serializable
enum class RegistrationStatus {
    REGISTERED,
    WAITLISTED,
    CHECKED_IN
}

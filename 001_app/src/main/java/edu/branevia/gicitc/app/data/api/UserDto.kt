package edu.branevia.gicitc.app.data.api

import kotlinx.datetime.LocalDate
import kotlinx.serialization.Serializable

/**
 * id and email must be present when decoding; any other field may be absent and takes its default,
 * so a missing role reads as STUDENT.
 */
@Serializable
data class UserDto(
    val id: Long,
    val email: String,
    val displayName: String? = null,
    val displayNameKm: String? = null,
    val studentId: String? = null,
    val role: Role = Role.STUDENT,
    val mustChangePassword: Boolean = false,
    val preferredLocale: String? = null,
    /** True when this profile belongs to an exchange student. */
    val exchange: Boolean = false,
    val homeInstitution: String? = null,
    /** ISO date (yyyy-MM-dd) the exchange stay ends. */
    val exchangeEndsOn: LocalDate? = null,
    /** The viewer of this profile, when one is given; null otherwise. */
    val viewedBy: ViewerDto? = null,
)

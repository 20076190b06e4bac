/*
 * Defines a serializable user record; when decoding, only id and email must be present, and
 * missing fields take their declared defaults.
 */
package edu.branevia.gicitc.app.data.api

import kotlinx.serialization.Serializable
import kotlin.time.Instant

/**
 * lastLoginAt is encoded and decoded through InstantIsoSerializer.
 */
@Serializable
data class AdminUser(
    val id: Long,
    val email: String,
    val displayName: String? = null,
    val displayNameKm: String? = null,
    val studentId: String? = null,
    val role: Role = Role.STUDENT,
    val active: Boolean = true,
    @Serializable(with = InstantIsoSerializer::class)
    val lastLoginAt: Instant? = null,
)

/*
 * Serializable profile update whose three nullable fields have no defaults, so each must be given.
 */
package edu.branevia.gicitc.app.data.api

import kotlinx.serialization.Serializable

@Serializable
data class ProfileUpdate(
    val displayName: String?,
    val displayNameKm: String?,
    val preferredLocale: String?,
)

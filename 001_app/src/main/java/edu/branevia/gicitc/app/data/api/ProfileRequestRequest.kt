/*
 * Serializable profile-change request; every field has a default, so callers may set any subset.
 */
package edu.branevia.gicitc.app.data.api

import kotlinx.serialization.Serializable

@Serializable
data class ProfileRequestRequest(
    val name: String? = null,
    val logoUrl: String? = null,
    val removeLogo: Boolean = false,
    val message: String? = null,
)

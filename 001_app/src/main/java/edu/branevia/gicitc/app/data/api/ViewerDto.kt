/*
 * Serializable viewer record: id is required, a missing email decodes as empty and a missing
 * displayName as null.
 */
package edu.branevia.gicitc.app.data.api

import kotlinx.serialization.Serializable

@Serializable
data class ViewerDto(
    val id: Long,
    val email: String = "",
    val displayName: String? = null,
)

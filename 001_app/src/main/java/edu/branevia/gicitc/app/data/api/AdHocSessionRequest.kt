/*
 * Serializable payload for an offering id; roomId and minutes default to null, so input may omit
 * them.
 */
package edu.branevia.gicitc.app.data.api

import kotlinx.serialization.Serializable

@Serializable
data class AdHocSessionRequest(
    val offeringId: Long,
    val roomId: Long? = null,
    val minutes: Int? = null,
)

/*
 * Serializable payload holding start and end strings, with a reason and note that may be null.
 */
package edu.branevia.gicitc.app.data.api

import kotlinx.serialization.Serializable

@Serializable
data class TimeChangeRequest(
    val start: String,
    val end: String,
    val reason: TimeChangeReason?,
    val note: String?,
)

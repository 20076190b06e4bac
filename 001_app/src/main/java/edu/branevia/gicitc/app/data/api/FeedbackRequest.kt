/*
 * Serializable body pairing a FeedbackKind and message text with a device model that may be null.
 */
package edu.branevia.gicitc.app.data.api

import kotlinx.serialization.Serializable

@Serializable
data class FeedbackRequest(
    val kind: FeedbackKind,
    val message: String,
    val deviceModel: String?,
)

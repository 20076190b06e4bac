/*
 * Serializable wrapper holding one FeedbackStatus, so it encodes as an object with a single status
 * field.
 */
package edu.branevia.gicitc.app.data.api

import kotlinx.serialization.Serializable

@Serializable
data class FeedbackStatusUpdate(val status: FeedbackStatus)

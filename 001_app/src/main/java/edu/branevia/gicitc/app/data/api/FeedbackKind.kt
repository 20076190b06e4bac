/*
 * Serializable two-value enum used as FeedbackRequest's kind, encoded by constant name by default.
 */
package edu.branevia.gicitc.app.data.api

import kotlinx.serialization.Serializable

@Serializable
enum class FeedbackKind { BUG, FEEDBACK }

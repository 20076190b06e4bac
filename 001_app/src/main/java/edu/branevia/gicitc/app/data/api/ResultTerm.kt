/*
 * Serializable term record; only termId is required when decoding, and termName and current fall
 * back to their defaults.
 */
package edu.branevia.gicitc.app.data.api

import kotlinx.serialization.Serializable

@Serializable
data class ResultTerm(val termId: Long, val termName: String = "", val current: Boolean = false)

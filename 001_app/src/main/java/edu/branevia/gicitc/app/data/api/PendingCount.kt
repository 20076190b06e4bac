/*
 * Holds one integer count as a kotlinx.serialization model.
 */
package edu.branevia.gicitc.app.data.api

import kotlinx.serialization.Serializable

/**
 * Decoding yields a count of 0 when the field is missing, because of its default.
 */
@Serializable
data class PendingCount(val count: Int = 0)

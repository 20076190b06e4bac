/*
 * Holds a single minutes count as a kotlinx-serializable request body.
 */
package edu.branevia.gicitc.app.data.api

import kotlinx.serialization.Serializable

@Serializable
data class ExtendRequest(val minutes: Int)

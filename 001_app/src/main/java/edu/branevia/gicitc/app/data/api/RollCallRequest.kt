/*
 * Serializable request body holding a list of roll-call entries and an optional close flag that
 * defaults to null.
 */
package edu.branevia.gicitc.app.data.api

import kotlinx.serialization.Serializable

@Serializable
data class RollCallRequest(
    val records: List<RollCallEntry>,
    val close: Boolean? = null
)

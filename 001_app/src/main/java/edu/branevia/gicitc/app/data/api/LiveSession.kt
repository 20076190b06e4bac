/*
 * Serializable pairing of one session with its records; records defaults to empty when absent from
 * decoded input.
 */
package edu.branevia.gicitc.app.data.api

import kotlinx.serialization.Serializable

@Serializable data class LiveSession(val session: SessionDto, val records: List<LiveRecord> = emptyList())

/*
 * Serializable event ticket, where eventId and qrPayload are required but code and status may be
 * absent when decoding.
 */
package edu.branevia.gicitc.app.data.api

import kotlinx.serialization.Serializable

@Serializable
data class Ticket(val eventId: Long, val code: String = "", val qrPayload: String, val status: String = "")

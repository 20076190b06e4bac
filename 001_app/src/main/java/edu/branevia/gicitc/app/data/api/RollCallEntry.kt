/*
 * Serializable pairing of a user id with an AttendanceStatus; both fields have no default, so both
 * are required when decoding.
 */
package edu.branevia.gicitc.app.data.api

import kotlinx.serialization.Serializable

@Serializable
data class RollCallEntry(val userId: Long, val status: AttendanceStatus)

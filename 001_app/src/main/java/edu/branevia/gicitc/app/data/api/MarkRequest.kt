/*
 * Serializable request body pairing an attendance status with a reason.
 */
package edu.branevia.gicitc.app.data.api

import kotlinx.serialization.Serializable

/**
 * Neither field has a default, so decoding fails if either is absent.
 */
@Serializable
data class MarkRequest(val status: AttendanceStatus, val reason: String)

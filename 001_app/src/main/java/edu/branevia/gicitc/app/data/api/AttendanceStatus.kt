/*
 * Serializable attendance states; NONE is the value AttendanceRecord uses when status is missing.
 */
package edu.branevia.gicitc.app.data.api

import kotlinx.serialization.Serializable

@Serializable
enum class AttendanceStatus { PRESENT, LATE, ABSENT, EXCUSED, NONE }

/*
 * Serializable route with one required offeringId; it has no default, so every caller must pass
 * it.
 */
package edu.branevia.gicitc.app.ui.navigation

import kotlinx.serialization.Serializable

@Serializable
data class CourseAttendanceRoute(val offeringId: Long)

package edu.branevia.gicitc.app.ui.navigation

import kotlinx.serialization.Serializable

/**
 * Teaching report route. [teacherId] is optional and defaults to `null`.
 */
@Serializable
data class TeachingReportRoute(val teacherId: Long? = null)

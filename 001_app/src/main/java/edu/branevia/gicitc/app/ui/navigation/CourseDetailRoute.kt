/*
 * Serializable route with a required slug and an optional chapterFolder that defaults to null.
 */
package edu.branevia.gicitc.app.ui.navigation

import kotlinx.serialization.Serializable

@Serializable
data class CourseDetailRoute(val slug: String, val chapterFolder: String? = null)
